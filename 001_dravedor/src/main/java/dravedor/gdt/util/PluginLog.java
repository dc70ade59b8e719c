/*
 * Static facade that forwards info, warning and error messages, with or without a throwable, to
 * the Eclipse log of the JDT UI plugin bundle. The class is abstract, so it cannot be instantiated
 * directly.
 */
package dravedor.gdt.util;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.ILog;
import org.eclipse.jdt.internal.ui.JavaPlugin;

public abstract class PluginLog
{
  public static void info(String message)
  {
    getLog().info(message);
  }

  public static void info(String message, Throwable throwable) {
    getLog().info(message, throwable);
  }

  public static void warn(String message)
  {
    getLog().warn(message);
  }

  public static void warn(String message, Throwable throwable) {
    getLog().warn(message, throwable);
  }

  public static void error(String message) {
    getLog().error(message);
  }

  public static void error(String message, Throwable throwable) {
    getLog().error(message, throwable);
  }

  private static final ILog getLog()
  {
    // Resolved again on every call, so logging works only while the Eclipse platform and the JDT
    // UI plugin are running.
    return InternalPlatform.getDefault().getLog(JavaPlugin.getDefault().getBundle());
  }
}
