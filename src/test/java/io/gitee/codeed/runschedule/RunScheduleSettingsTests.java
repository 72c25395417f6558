package io.gitee.codeed.runschedule;

import static io.gitee.codeed.runschedule.RunScheduleApplicationTests.from;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.gitee.codeed.runschedule.config.RunScheduleAutoConfiguration;
import io.gitee.codeed.runschedule.controller.ScheduledTaskController;
import io.gitee.codeed.runschedule.example.ExampleApplication;
import io.gitee.codeed.runschedule.service.ScheduledTaskService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Boots the example application with moved paths and public access, and checks the switches of
 * the auto-configuration.
 */
@SpringBootTest(classes = ExampleApplication.class, properties = {
        "runschedule.basePath=/ops", "runschedule.list-tasks-path=/list",
        "runschedule.run-task-path=/exec", "runschedule.allow-public-access=true"})
@AutoConfigureMockMvc
class RunScheduleSettingsTests {

    private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(RunScheduleAutoConfiguration.class));

    @Autowired
    private MockMvc mockMvc;

    @Test
    void settingsMovePathsAndOpenAccess() throws Exception {
        mockMvc.perform(get("/ops/list").with(from("10.1.2.3"))).andExpect(status().isOk());
        mockMvc.perform(post("/ops/exec/ExampleTasks.hourlyReport").with(from("10.1.2.3"))).andExpect(status().isOk());
        mockMvc.perform(get("/internal/tasks")).andExpect(status().isNotFound());
    }

    @Test
    void disabledGivesNoBeans() {
        runner.withPropertyValues("runschedule.enabled=false").run(context -> assertThat(context)
                .doesNotHaveBean(ScheduledTaskService.class)
                .doesNotHaveBean(ScheduledTaskController.class));
    }

    @Test
    void applicationServiceReplacesTheStartersOwn() {
        runner.withBean("ownService", ScheduledTaskService.class).run(context -> {
            assertThat(context).hasSingleBean(ScheduledTaskService.class).hasSingleBean(ScheduledTaskController.class);
            assertThat(context.getBeanNamesForType(ScheduledTaskService.class)).containsExactly("ownService");
        });
    }
}
