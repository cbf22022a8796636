// Stand-in for EMI's EmiPlugin: a plugin called once to register its content.
package dev.emi.emi.api;

public interface EmiPlugin {
    void register(EmiRegistry registry);
}
