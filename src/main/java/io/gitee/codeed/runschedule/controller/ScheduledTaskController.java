/*
 * Exposes two HTTP endpoints over the task service: a GET that returns every scanned task, and a
 * POST that runs one task by id on the request thread. Both paths are built from runschedule
 * properties, accept kebab-case or camelCase keys, and fall back to the defaults shown. Each
 * handler calls checkAccess first. Unless public access is allowed, checkAccess throws
 * SecurityException when the remote address or any forwarded address is not loopback.
 */
package io.gitee.codeed.runschedule.controller;

import io.gitee.codeed.runschedule.config.RunScheduleProperties;
import io.gitee.codeed.runschedule.model.ScheduledTask;
import io.gitee.codeed.runschedule.service.ScheduledTaskService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用于定义与控制器相关的外部接口。
 */
@RestController
public class ScheduledTaskController {

    private static final Logger log = LoggerFactory.getLogger(ScheduledTaskController.class);

    private final ScheduledTaskService scheduledTaskService;

    private final RunScheduleProperties properties;

    public ScheduledTaskController(final ScheduledTaskService scheduledTaskService, final RunScheduleProperties properties) {
        this.scheduledTaskService = scheduledTaskService;
        this.properties = properties;
    }

    /**
     * With no properties set this resolves to GET /internal/tasks; a base-path of /ops gives
     * /ops/tasks.
     */
    @GetMapping("${runschedule.base-path:${runschedule.basePath:/internal}}${runschedule.list-tasks-path:${runschedule.listTasksPath:/tasks}}")
    public ResponseEntity<Collection<ScheduledTask>> listTasks(HttpServletRequest request) {
        checkAccess(request);
        return ResponseEntity.ok(scheduledTaskService.getAllTasks());
    }

    /**
     * The default route is POST /internal/tasks/run/{id}, where id is SimpleClassName.methodName
     * as built by the service; an unknown id surfaces as IllegalArgumentException from the
     * service.
     */
    @PostMapping("${runschedule.base-path:${runschedule.basePath:/internal}}${runschedule.run-task-path:${runschedule.runTaskPath:/tasks/run}}/{id}")
    public ResponseEntity<Void> runTask(@PathVariable("id") String taskId,
            HttpServletRequest request) {
        checkAccess(request);
        scheduledTaskService.runTask(taskId);
        return ResponseEntity.ok().build();
    }

    private void checkAccess(HttpServletRequest request) {
        if (!properties.isAllowPublicAccess()) {
            // Behind a reverse proxy this is the proxy's address, so the clients it names in
            // X-Forwarded-For must be loopback too; a proxy that names none looks local.
            String remoteAddr = request.getRemoteAddr();
            boolean forwardedFromLocalhost = Collections.list(request.getHeaders("X-Forwarded-For")).stream()
                    .flatMap(header -> Arrays.stream(header.split(",")))
                    .allMatch(addr -> isLocalhostAddress(addr.trim()));
            log.debug("Checking access - RemoteAddr: {}", remoteAddr);
            if (!isLocalhostAddress(remoteAddr) || !forwardedFromLocalhost) {
                log.warn("Access denied for non-localhost request from {}", remoteAddr);
                throw new SecurityException("Access denied. This endpoint is only available from localhost when allowPublicAccess is false.");
            }
        }
    }

    private boolean isLocalhostAddress(String addr) {
        return addr != null && (
                addr.equals("127.0.0.1") ||
                        addr.equals("0:0:0:0:0:0:0:1") ||
                        addr.equals("::1")
        );
    }

}
