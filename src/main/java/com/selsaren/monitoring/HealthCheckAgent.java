package com.selsaren.monitoring;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;

/**
 * Reads the health figures of the running virtual machine.
 */
public class HealthCheckAgent {

	/**
	 * @return the maximum of direct (off-heap) memory that this virtual machine may allocate, in
	 *         bytes: the MaxDirectMemorySize option, or the maximum heap size when it is not set
	 */
	public static long getDirectMemorySize() {
		final HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
		// The option's value is a byte count as decimal text; Long.parseLong throws
		// NumberFormatException on anything else.
		final long configured = Long.parseLong(bean.getVMOption("MaxDirectMemorySize").getValue());
		// 0 means the option is not set: the virtual machine then allows as much as the heap
		return configured > 0 ? configured : Runtime.getRuntime().maxMemory();
	}

}
