/*
 * Builds and starts a StateMachine for an address. create wraps the address in a new StateMachine.
 * configure binds each given Transition to that machine's handler and then starts the machine, so
 * every task is bound before start runs. Factory makes Transitions tied to one Session2:
 * createSecure passes true as the third argument and createPlain passes false.
 */
package com.oblevex.justinmobile.obscured;

public class CommandBuilder {

    private StateMachine channel;

    private CommandBuilder(final Addressable address) {
        channel = new StateMachine(address);
    }

    public static Factory newFactory(final Session2 session) {
        return new Factory(session);
    }

    public static CommandBuilder create(final Addressable address) {
        return new CommandBuilder(address);
    }

    public StateMachine configure(final boolean enabled,
                         final Transition... defaultTasks) {

        for (final Transition task : defaultTasks) {
            task.bindTo(channel.getHandler());
        }

        channel.start(enabled);

        return channel;
    }

    /**
     * Starts the machine with enabled set to false.
     */
    public StateMachine configureDefault(final Transition... defaultTasks) {
        return configure(false, defaultTasks);
    }

    public static class Factory {

        private Session2 source;

        private Factory(final Session2 source) {
            this.source = source;
        }

        public Transition createSecure(final Addressable target) {
            return new Transition(source, target, true);
        }

        public Transition createPlain(final Addressable target) {
            return new Transition(source, target, false);
        }
    }
}
