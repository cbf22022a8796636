// Stand-in for EMI's EmiRegistry: what plugins register into (nothing is called on it by this mod).
package dev.emi.emi.api;

public interface EmiRegistry {}
