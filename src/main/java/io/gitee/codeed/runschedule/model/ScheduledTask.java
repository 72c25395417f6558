package io.gitee.codeed.runschedule.model;

import lombok.Builder;
import lombok.Data;

/**
 * One cron task found by the scan, as listed by the controller.
 */
@Data
@Builder
public class ScheduledTask {

    private String id;

    private String className;

    private String methodName;

    private String cron;

    private boolean running;

    private String lastExecutionTime;

    private String nextExecutionTime;

}
