/*
 * Keeps a registry of cron-based @Scheduled methods found across the context's singleton beans and
 * runs them on demand. After the context refreshes, init scans the beans, and each matching method
 * gets a ScheduledTask entry and its Method object under the same id in two concurrent maps.
 * getAllTasks hands out the live values view, so callers see later changes to running flags and
 * times. runTask looks up both entries, fetches the bean by class and invokes the method
 * reflectively, updating the task's running flag and timestamps around the call.
 */
package io.gitee.codeed.runschedule.service;

import io.gitee.codeed.runschedule.model.ScheduledTask;

import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

@Service
@Order
public class ScheduledTaskService {

    private static final Logger log = LoggerFactory.getLogger(ScheduledTaskService.class);

    /**
     * Keyed by the id from generateTaskId, which uses the simple class name; a later method with
     * the same class simple name and method name replaces an earlier one in both maps.
     */
    private final Map<String, ScheduledTask> scheduledTasks = new ConcurrentHashMap<>();

    private final Map<String, Method> taskMethods = new ConcurrentHashMap<>();

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Scans once the context is refreshed, so beans that depend on this service are already created.
     */
    @EventListener(ContextRefreshedEvent.class)
    public void init() {
        scanScheduledTasks();
    }

    public void scanScheduledTasks() {
        log.info("start scanned scheduled tasks");
        long start = System.currentTimeMillis();
        // Asking for Object.class returns every singleton bean name, so each singleton is
        // instantiated here; request-, session- and prototype-scoped beans are left out.
        String[] beanNames = applicationContext.getBeanNamesForType(Object.class, false, true);
        for (String beanName : beanNames) {
            Object bean = applicationContext.getBean(beanName);
            for (Method method : ReflectionUtils.getAllDeclaredMethods(bean.getClass())) {
                Scheduled annotation = method.getAnnotation(Scheduled.class);
                // Only cron triggers are registered; methods using only fixedRate or fixedDelay
                // leave cron empty and are skipped.
                if (annotation != null && annotation.cron().length() > 0) {
                    // Example: method cleanup on class ReportJob gives the id ReportJob.cleanup.
                    String id = generateTaskId(bean.getClass(), method);
                    ScheduledTask task = ScheduledTask.builder()
                            .id(id)
                            .className(bean.getClass().getName())
                            .methodName(method.getName())
                            .cron(annotation.cron())
                            .running(false)
                            .build();
                    // Computed from the scan time; for example, cron '0 0 * * * *' scanned at
                    // 10:15 gives 11:00.
                    updateNextExecutionTime(task);
                    scheduledTasks.put(id, task);
                    taskMethods.put(id, method);
                }
            }
        }
        log.info("Total scanned {} tasks, cost {}ms", scheduledTasks.size(), System.currentTimeMillis() - start);
    }

    /**
     * This is the map's live view rather than a copy, so entries added by a rescan and running
     * flags set by runTask show up in it.
     */
    public Collection<ScheduledTask> getAllTasks() {
        return scheduledTasks.values();
    }

    public void runTask(String taskId) {
        ScheduledTask task = scheduledTasks.get(taskId);
        if (task == null) {
            throw new IllegalArgumentException("Task not found: " + taskId);
        }
        Method method = taskMethods.get(taskId);
        if (method == null) {
            throw new IllegalStateException("Method not found for task: " + taskId);
        }
        try {
            // Resolves the bean by type from the stored class name; if the class cannot be loaded
            // or the context holds more than one bean of that type, the exception falls into the
            // catch below.
            Object bean = applicationContext.getBean(Class.forName(task.getClassName()));
            // The flag and timestamps are set before invoking, so a listing taken during a long
            // run shows running as true with the start time.
            task.setRunning(true);
            task.setLastExecutionTime(LocalDateTime.now().toString());
            updateNextExecutionTime(task);
            // Needed so private or package-private task methods can be invoked.
            ReflectionUtils.makeAccessible(method);
            ReflectionUtils.invokeMethod(method, bean);
            task.setRunning(false);
        } catch (Exception e) {
            // Reset here so a failed run does not leave the task marked running; the error is
            // logged, then rethrown wrapped so it reaches the controller's caller.
            task.setRunning(false);
            log.error("Error executing task: " + taskId, e);
            throw new RuntimeException("Error executing task: " + taskId, e);
        }
    }

    private String generateTaskId(Class<?> clazz, Method method) {
        return clazz.getSimpleName() + "." + method.getName();
    }

    /**
     * Keeps the previous value when the cron has no later match or fails to parse; parse errors
     * are only logged, so scanning and runs carry on.
     */
    private void updateNextExecutionTime(ScheduledTask task) {
        try {
            CronExpression cronExpression = CronExpression.parse(task.getCron());
            LocalDateTime next = cronExpression.next(LocalDateTime.now());
            if (next != null) {
                task.setNextExecutionTime(next.toString());
            }
        } catch (Exception e) {
            log.error("Error calculating next execution time for task: " + task.getId(), e);
        }
    }
}
