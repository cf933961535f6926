/*
 * Times a task in try-with-resources: the constructor prints a start line and records
 * System.nanoTime, and close prints the elapsed whole milliseconds, so 1,999,999 ns shows as 1 ms.
 */
package org.renvaren.app.builder.common.utils;

public class TimerLogger implements AutoCloseable {
	
	private final long startTime;
	private final String taskName;
	
	public TimerLogger(String taskName) {
		this.taskName = taskName;
		this.startTime = System.nanoTime();
		System.out.println("Task: " + taskName + ": started");
	}

	@Override
	public void close() throws Exception {
		long endTime = System.nanoTime();
		long duration = (endTime - startTime) / 1000000l;
		System.out.println("Task: " + taskName + ": completed in: " + duration + " ms");
	}
	
}
