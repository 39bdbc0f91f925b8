// Stand-in for Paper's plug-in bootstrapper type, with only what this project calls. Not Paper.
package io.papermc.paper.plugin.bootstrap;

/**
 * Named by a plug-in's paper-plugin.yml as its {@code bootstrapper}; the server runs it before the
 * world loads.
 */
public interface PluginBootstrap {

    void bootstrap(BootstrapContext context);
}
