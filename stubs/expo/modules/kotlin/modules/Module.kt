/*
 * Stand-in for the Expo modules runtime's Module, which no registry here serves. The host sets
 * appContext before it takes the module's definition.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinition
}
