/*
 * Application entry for the cabinet; it inherits everything from IotApplication and adds nothing.
 */
package net.zenretia.communication.out;

import net.zenretia.communication.base.IotApplication;

public class CabinetApplication extends IotApplication {
}
