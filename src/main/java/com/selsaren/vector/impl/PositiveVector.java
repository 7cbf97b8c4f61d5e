package com.selsaren.vector.impl;

import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.binding.impl.VectorBindings;

/**
 * Read-only view of a vector that shows its positive elements and 0 in place of the negative
 * ones: over {3, -2} it reads {3, 0}. The view follows later changes of the wrapped vector.
 */
public class PositiveVector extends AClippedVector {

	private static final long serialVersionUID = 1L;

	/** Id of this class in the vector bindings. */
	protected static final int bindingId = VectorBindings.addVectorClass(PositiveVector.class);

	/**
	 * @param underlying the wrapped vector
	 */
	public PositiveVector(final IVector underlying) {
		// true selects the positive side of the clipping; NegativeVector passes false.
		super(underlying, true);
	}

	@Override
	public int getBindingId() {
		return bindingId;
	}

	@Override
	public IRandomAccessVector subVector(final int start, final int length) {
		// Clipping the sub-vector of the wrapped vector keeps the view live: {3, -2, 5} from 1 for
		// 2 reads {0, 5}.
		return new PositiveVector(underlying.subVector(start, length));
	}

}
