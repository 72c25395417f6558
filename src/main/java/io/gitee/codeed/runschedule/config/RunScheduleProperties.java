/*
 * Holds the runschedule.* settings bound by Spring. The controller reads only allowPublicAccess
 * from here; its route paths resolve the same keys, with these defaults, through placeholders.
 */
package io.gitee.codeed.runschedule.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "runschedule")
public class RunScheduleProperties {

    private String basePath = "/internal";

    private String listTasksPath = "/tasks";

    private String runTaskPath = "/tasks/run";

    /**
     * 是否应该允许公共访问
     */
    private boolean allowPublicAccess = false;

    /**
     * 是否启用 RunSchedule 功能
     */
    private boolean enabled = true;

}
