/*
 * Registers the task service and its HTTP controller as beans, and binds the runschedule.*
 * settings for the controller. Each bean is created only when runschedule.enabled is true or
 * unset, and only if the context has no bean of that type already, so an application can supply
 * its own.
 */
package io.gitee.codeed.runschedule.config;

import io.gitee.codeed.runschedule.controller.ScheduledTaskController;
import io.gitee.codeed.runschedule.service.ScheduledTaskService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(RunScheduleProperties.class)
public class RunScheduleAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "runschedule", name = "enabled", havingValue = "true", matchIfMissing = true)
    public ScheduledTaskService scheduledTaskService() {
        return new ScheduledTaskService();
    }

    /**
     * Spring passes the service bean as the first argument, whether it comes from the method above
     * or from the application.
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "runschedule", name = "enabled", havingValue = "true", matchIfMissing = true)
    public ScheduledTaskController scheduledTaskController(
            ScheduledTaskService scheduledTaskService,
            RunScheduleProperties properties) {
        return new ScheduledTaskController(scheduledTaskService, properties);
    }

}
