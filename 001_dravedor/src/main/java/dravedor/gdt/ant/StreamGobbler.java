/*
 * Reads a stream line by line into one string, usable as a Callable on an executor.
 */
package dravedor.gdt.ant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

public class StreamGobbler implements Callable<String> {
	private final InputStream inputStream;

	public StreamGobbler(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public String call() throws Exception {
		StringBuilder outputBuilder = new StringBuilder();

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
			String line;
			// Stops at end of stream or when the thread is interrupted. Each line gets the
			// platform separator appended, so a non-empty result ends with one.
			while ((line = reader.readLine()) != null && !Thread.currentThread().isInterrupted()) {
				outputBuilder.append(line).append(System.lineSeparator());
			}
		} catch (IOException e) {
			// An IOException is printed and the text read so far is still returned.
			e.printStackTrace();
		}
		return outputBuilder.toString();
	}
}
