/*
 * Base builder that holds the built object in result. get returns it, and isBuilt reports true
 * once a subclass's build has set it to non-null.
 */
package com.selsaren.util.impl;

import com.selsaren.util.IBuilder;

public abstract class ABuilder<R, B extends IBuilder<R, ?>> implements IBuilder<R, B> {

	protected R result;

	/* (non-Javadoc)
	 * @see com.selsaren.util.IBuilder#get()
	 */
	@Override
	public R get() {
		return result;
	}

	/* (non-Javadoc)
	 * @see com.selsaren.util.IBuilder#isBuilt()
	 */
	@Override
	public boolean isBuilt() {
		return null != result;
	}

}
