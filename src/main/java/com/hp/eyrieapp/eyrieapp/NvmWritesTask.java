package com.hp.eyrieapp.eyrieapp;

import com.hp.eyrieapp.BaseDrawerActivity;

/**
 * Connects to the printer's port 9100 for an NVM write test. No command is defined for any of
 * them, so SpecialtyTask's handling answers each with the not-implemented message.
 */
public class NvmWritesTask extends SpecialtyTask {

    public NvmWritesTask(BaseDrawerActivity acty) {
        super(acty);
    }
}
