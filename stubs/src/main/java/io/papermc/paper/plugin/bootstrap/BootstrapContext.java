// Stand-in for Paper's bootstrap context, with only what this project calls. Not Paper.
package io.papermc.paper.plugin.bootstrap;

import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * What the server hands a {@link PluginBootstrap}.
 */
public interface BootstrapContext {

    /** The plug-in's data folder, which may be relative to the server folder. */
    Path getDataDirectory();

    Logger getLogger();
}
