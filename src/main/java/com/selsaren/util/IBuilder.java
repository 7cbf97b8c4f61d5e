package com.selsaren.util;

/**
 * A simple Builder pattern interface.
 *
 * <B> A builder is a 3 state object: </B>
 *
 * <UL>
 * <LI> Initialized (On {@link IBuilder#get()} call).
 * <LI> Being built (On {@link IBuilder} direct methods call).
 * <LI> Built (On {@link IBuilder#build()} call)
 * </UL>
 * And MUST follow this order of state. A builder cannot be reused
 * after being built.
 */
public interface IBuilder<R, B extends IBuilder<R, ?>> {

	/**
	 * Spawn the real, final object conforming to the current Builder state and return
	 * the actual Builder object. Set the Builder in built state.
	 */
	public B build();

	/**
	 * @return An effective instance of R conforming to the Builder configuration.
	 */
	public R get();

	/**
	 * @return True if the built is fully built, False otherwise.
	 */
	public boolean isBuilt();

}
