// Stand-in for the loader's tick events: a client tick is posted at its START and at its END.
package net.minecraftforge.event;

public class TickEvent {
    public final Phase phase;

    public TickEvent(Phase phase) {
        this.phase = phase;
    }

    public enum Phase {
        START, END
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }
}
