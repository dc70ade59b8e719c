/*
 * Collects elapsed-time samples in static stores shared by all threads: per-name running totals in
 * a concurrent map and a list of individual samples. Callers take System.currentTimeMillis()
 * before the work and pass it to addTime or remarkTime afterwards. printAllMethods then logs both
 * stores and empties them, so each print covers only samples since the previous one. A separate
 * helper logs current JVM heap figures.
 */
package dravedor.gdt.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * 用于监控方法的执行时间。
 * 该类支持并发环境下的方法调用时间统计，并允许打印所有监控方法的耗时信息。
 */
public class MethodCostMonitor {
	private static Logger log = Logger.getLogger(MethodCostMonitor.class);

	/**
	 * Holds one running total per method name; addTime adds to these counters in place rather than
	 * replacing them.
	 */
	private static final ConcurrentHashMap<String, AtomicLong> methodMaps = new ConcurrentHashMap<>();
	private static final List<AtomicLong> costTimes = Collections.synchronizedList(new ArrayList<>());

	/**
	 * 添加方法的执行时间。
	 *
	 * @param methodName 方法名称
	 * @param time 方法开始时的时间戳
	 */
	public static void addTime(String methodName, long time) {
		long cost = System.currentTimeMillis() - time;
		AtomicLong totalTime = methodMaps.get(methodName);
		if (totalTime != null) {
			totalTime.addAndGet(cost);
		} else {
			// If another thread inserted the counter between the get and this call, putIfAbsent
			// returns that counter and the cost is added to it, so no time is lost.
			AtomicLong existing = methodMaps.putIfAbsent(methodName, new AtomicLong(cost));
			if (existing != null) {
				existing.addAndGet(cost);
			}
		}
	}

	/**
	 * 记录一次耗时，计算自给定时间戳以来的耗时。
	 *
	 * @param time 开始时间戳
	 */
	public static void remarkTime(long time) {
		long cost = System.currentTimeMillis() - time;
		costTimes.add(new AtomicLong(cost));
	}

	/**
	 * 获取方法的累计执行总时间。
	 *
	 * @param methodName 方法名称
	 * @return 方法的累计执行总时间（毫秒），如果方法不存在则返回null
	 */
	public static Long getTotalTime(String methodName) {
		AtomicLong totalTime = methodMaps.get(methodName);
		// Unknown names give null, so callers must not unbox the result directly.
		return totalTime != null ? totalTime.get() : null;
	}

	/**
	 * 打印所有监控方法的耗时信息。
	 * 方法会在打印后清空已记录的方法耗时信息。
	 */
	public static void printAllMethods() {
		log.info("Printing all monitored methods and their cumulative execution times (sorted by method name):");

		// 按照方法名称比较
		List<Map.Entry<String, AtomicLong>> sortedEntries = new ArrayList<>(methodMaps.entrySet());
		sortedEntries.stream()
				.sorted(Map.Entry.comparingByKey())
				.forEach(entry -> log.info(String.format("Method: %-30s Total Time(ns): %,12d", entry.getKey(), entry.getValue().get())));
		log.info("方法执行了" + costTimes.size());
		// Iterating a synchronizedList requires holding its lock; only samples above 100 ms are
		// logged.
		synchronized (costTimes) {
			for (AtomicLong costTime : costTimes) {
				if (costTime.get() > 100) {
					log.info(costTime.get());
				}
			}
		}
		// 清空记录
		methodMaps.clear();
		costTimes.clear();
	}

	/**
	 * 打印当前JVM内存使用情况。
	 *
	 * @param title 内存状态标题
	 */
	public static void remarkMemoryStatus(String title) {
		log.info(title + "------------------------------------------------");
		Runtime runtime = Runtime.getRuntime();
		log.info("JVM Memory Settings:");
		// These long values use integer division and truncate, for example 1572864 bytes prints as
		// 1 MB, while the double versions below keep the fraction, 1.5.
		log.info("-Xms: " + (runtime.totalMemory() / 1024 / 1024) + " MB");
		log.info("-Xmx: " + (runtime.maxMemory() / 1024 / 1024) + " MB");
		log.info("Total memory (bytes): " + runtime.totalMemory());
		log.info("Free memory (bytes): " + runtime.freeMemory());
		long usedMemory = runtime.totalMemory() - runtime.freeMemory();
		log.info("Used memory (bytes): " + usedMemory);
		// Remaining is measured against the maximum heap, not the currently allocated one.
		log.info("Remaining memory (bytes): " + (runtime.maxMemory() - usedMemory));

		double totalMemoryMB = runtime.totalMemory() / 1024.0 / 1024.0;
		double freeMemoryMB = runtime.freeMemory() / 1024.0 / 1024.0;
		double usedMemoryMB = usedMemory / 1024.0 / 1024.0;
		double remainingMemoryMB = (runtime.maxMemory() - usedMemory) / 1024.0 / 1024.0;
		log.info("Total memory (MB): " + totalMemoryMB);
		log.info("Free memory (MB): " + freeMemoryMB);
		log.info("Used memory (MB): " + usedMemoryMB);
		log.info("Remaining memory (MB): " + remainingMemoryMB);
	}

}
