package com.selsaren.vector.impl;

import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.binding.impl.VectorBindings;

/**
 * Read-only view of a vector that shows its negative elements and 0 in place of the positive
 * ones: over {3, -2} it reads {0, -2}. The view follows later changes of the wrapped vector.
 */
public class NegativeVector extends AClippedVector {

	private static final long serialVersionUID = 1L;

	/** Id of this class in the vector bindings. */
	protected static final int bindingId = VectorBindings.addVectorClass(NegativeVector.class);

	/**
	 * @param underlying the wrapped vector
	 */
	public NegativeVector(final IVector underlying) {
		// false selects the negative side of the clipping; PositiveVector passes true.
		super(underlying, false);
	}

	@Override
	public int getBindingId() {
		return bindingId;
	}

	@Override
	public IRandomAccessVector subVector(final int start, final int length) {
		// Clipping the sub-vector of the wrapped vector keeps the view live: {3, -2, 5} from 1 for
		// 2 reads {-2, 0}.
		return new NegativeVector(underlying.subVector(start, length));
	}

}
