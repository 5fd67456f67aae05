// Stand-in for the IDE platform's module source root type.
package org.jetbrains.jps.model.module

interface JpsModuleSourceRootType<P>
