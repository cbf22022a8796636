package com.bratedex.ffitemweight;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;

/**
 * EMI integration. Nothing is registered here; it only logs that EMI was detected.
 */
@EmiEntrypoint
public class FFEmiPlugin implements EmiPlugin {
    @Override
    public void register(EmiRegistry registry) {
        // Nothing is registered; logging this line is the only effect when EMI loads the
        // entrypoint.
        FFItemWeight.LOGGER.info("EMI detected \u2013 item weights are shown on EMI tooltips (category + numeric value)");
    }
}
