package com.torrotix.codestation2.client.cli;

import com.torrotix.codestation2.client.CodestationFacade;
import com.torrotix.codestation2.client.CodestationFacadeBuilder;

/**
 * Base class for something that will execute stuff
 */
public abstract class Command {
    private CodestationFacadeBuilder builder;
    private OptionValues             options;

    public Command() {
    }
    
    /**
     * Must be called before getCodestation or getOptions; until then the builder and options are
     * null.
     */
    public void initialize(CodestationFacadeBuilder builder, OptionValues options) {
        this.builder = builder;
        this.options = options;
    }
    
    
    /**
     * Get the codestation to use for this command.
     * @return The codestation.
     */
    protected CodestationFacade getCodestation() {
        // Calls the builder on every use, so callers that need the facade more than once hold it
        // in a local.
        return getBuilder().build();
    }
    
    /**
     * Gets the selected options.
     * @return The options.
     */
    protected OptionValues getOptions() {
        return options;
    }

    protected CodestationFacadeBuilder getBuilder() {
        return builder;
    }
}
