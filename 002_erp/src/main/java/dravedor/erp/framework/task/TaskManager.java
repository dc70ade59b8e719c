/*
 * Keeps submitted futures grouped by data area, so all tasks of one area can be cancelled
 * together.
 */
package dravedor.erp.framework.task;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * 任务管理：按账套登记运行中的任务，账套注销时取消其任务
 */
public class TaskManager {

	private final Map<String, List<Future<?>>> tasks = new ConcurrentHashMap<>();

	/**
	 * 登记账套的任务
	 */
	public void addTask(String dataArea, Future<?> task) {
		// computeIfAbsent creates each area's list atomically, and the copy-on-write list allows
		// adds while removeTasks iterates over it.
		tasks.computeIfAbsent(dataArea, key -> new CopyOnWriteArrayList<>()).add(task);
	}

	/**
	 * 取消并移除账套的全部任务
	 */
	public void removeTasks(String dataArea) {
		// The list is detached from the map before cancelling, and cancel(true) also interrupts
		// tasks that are already running.
		List<Future<?>> dataAreaTasks = tasks.remove(dataArea);
		if (dataAreaTasks != null) {
			for (Future<?> task : dataAreaTasks) {
				task.cancel(true);
			}
		}
	}
}
