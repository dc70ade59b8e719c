/*
 * Declares a single no-argument operation for resetting an environment.
 */
package dravedor.gdt.osgi.interfaces;

public interface ResetEnvironment {
    void resetEnvironment();
}
