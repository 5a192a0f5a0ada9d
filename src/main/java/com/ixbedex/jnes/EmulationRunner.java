package com.ixbedex.jnes;

/**
 * The thread that runs the native emulation loop until EmulationThread halts it.
 */
class EmulationRunner extends Thread
{
    final EmulationThread emulation;
    
    EmulationRunner(EmulationThread emulation)
    {
        this.emulation = emulation;
    }
    
    @Override
    public void run()
    {
        // soundEnabled is read once here, when the thread starts running.
        emulation.emulate(emulation.soundEnabled);
    }
}
