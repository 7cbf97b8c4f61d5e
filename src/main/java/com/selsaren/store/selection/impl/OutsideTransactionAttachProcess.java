package com.selsaren.store.selection.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.plan.impl.FastForwardTransactionContent;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.impl.DatastoreVersion;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.selection.IAttachProcess;
import com.selsaren.store.selection.IClearableCompositeSelectionListener;
import com.selsaren.store.selection.ICompositeSelectionListener;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionField;
import com.selsaren.store.selection.ISelectionMetadata;
import com.selsaren.store.selection.ITransactionPublishingScheduler;
import com.selsaren.store.transaction.impl.DatastoreTransactionInformation;
import com.selsaren.util.impl.CompletionSync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * {@link IAttachProcess} of a listener added while no transaction is running: the listener is fast
 * forwarded at once to the head of its branch, then attached to receive the next transactions.
 * <p>
 * A fast forward sends the content of the selections at a version to a listener as one transaction,
 * whose records are all added.
 */
public class OutsideTransactionAttachProcess implements IAttachProcess {

	/** The listener to attach */
	protected final ICompositeSelectionListener listener;
	/** The conditions on each selection, null for none */
	protected final List<ICondition> conditions;
	/** The branch the listener listens to */
	protected final String branch;
	/** The schema holding the selected stores */
	protected final IMultiVersionDatastoreSchema schema;
	/** The flattening instructions of each selection */
	protected final int[][] flatteningInstructions;
	/** The metadata of each selection */
	protected final List<ISelectionMetadata> selectionsMetadata;
	/** The scheduler publishing the content of the fast forwards */
	protected final ITransactionPublishingScheduler scheduler;

	/**
	 * Constructor.
	 *
	 * @param listener the listener to attach
	 * @param conditions the conditions on each selection, null for none
	 * @param branch the branch the listener listens to, null for the master branch
	 * @param schema the schema holding the selected stores
	 * @param flatteningInstructions the flattening instructions of each selection
	 * @param selectionsMetadata the metadata of each selection
	 * @param scheduler the scheduler publishing the content of the fast forwards
	 */
	public OutsideTransactionAttachProcess(
			ICompositeSelectionListener listener,
			List<ICondition> conditions,
			String branch,
			IMultiVersionDatastoreSchema schema,
			int[][] flatteningInstructions,
			List<ISelectionMetadata> selectionsMetadata,
			ITransactionPublishingScheduler scheduler) {
		this.listener = listener;
		this.conditions = conditions;
		// A null branch becomes the master branch here, so every later getHead call gets a name.
		this.branch = branch == null ? IEpoch.MASTER_BRANCH_NAME : branch;
		this.schema = schema;
		this.flatteningInstructions = flatteningInstructions;
		this.selectionsMetadata = selectionsMetadata;
		this.scheduler = scheduler;
	}

	@Override
	public ICompositeSelectionListener run() {
		// No transaction can start on the selection meanwhile: the listener gets the head, then every next transaction
		fastForwardToHead(this.listener);
		// The returned listener is attached at once, since returnOnRun is true.
		return this.listener;
	}

	@Override
	public boolean returnOnRun() {
		return true;
	}

	@Override
	public ICompositeSelectionListener onCommit() {
		// Already attached by run()
		return null;
	}

	@Override
	public ICompositeSelectionListener onRollback() {
		// Nothing is pending, so a rollback attaches nothing either.
		return null;
	}

	/**
	 * Fast forwards the given listener from the empty datastore to the current head of the branch.
	 *
	 * @param target the listener to fast forward
	 * @return the head the listener was fast forwarded to
	 */
	protected IDatastoreVersion fastForwardToHead(ICompositeSelectionListener target) {
		// The head is read once. The stores read and the commit sent both use it, so the content
		// matches the committed version even if the head moves meanwhile.
		final IDatastoreVersion head = new DatastoreVersion(this.schema.getHead(this.branch));
		// Starting from the initial version makes the whole content at head arrive as added
		// records. A non-clearable listener is wrapped only to fit the parameter type.
		startFastForward(this.conditions, this.flatteningInstructions, this.selectionsMetadata,
				new DatastoreVersion(this.schema.getInitialVersion()), head,
				target instanceof IClearableCompositeSelectionListener
						? (IClearableCompositeSelectionListener) target
						: new DelegateCompositeSelectionListener(target),
				this.scheduler);
		return head;
	}

	/**
	 * Fast forwards a listener from a version to another one: the listener receives a transaction started
	 * on <code>previous</code>, the content of every selection at <code>head</code> as added records, then
	 * the commit of <code>head</code>. Returns once the transaction has been committed (or rolled back, the
	 * failure being thrown again).
	 *
	 * @param conditions the conditions on each selection, null for none
	 * @param flatteningInstructions the flattening instructions of each selection
	 * @param selectionsMetadata the metadata of each selection
	 * @param previous the version the listener is at
	 * @param head the version to fast forward the listener to
	 * @param listener the listener to fast forward
	 * @param scheduler the scheduler publishing the content of the selections
	 */
	public static void startFastForward(
			List<ICondition> conditions,
			int[][] flatteningInstructions,
			List<ISelectionMetadata> selectionsMetadata,
			IDatastoreVersion previous,
			IDatastoreVersion head,
			IClearableCompositeSelectionListener listener,
			ITransactionPublishingScheduler scheduler) {
		// The listeners filter the transactions of other branches
		listener.transactionStarted(previous, new DatastoreTransactionInformation(head.getEpoch().getBranch(), false));
		// transactionStarted is outside the try, so if it throws, no rollback is sent.
		try {
			final Collection<ICompositeSelectionListener> listeners = Collections.<ICompositeSelectionListener> singletonList(listener);
			final CompletionSync sync = new CompletionSync();
			// Conditions, when not null, and flattening instructions are indexed by selection id,
			// so both must be at least as long as selectionsMetadata.
			for (int selectionId = 0; selectionId < selectionsMetadata.size(); selectionId++) {
				final ISelectionMetadata metadata = selectionsMetadata.get(selectionId);
				final FastForwardTransactionContent content = new FastForwardTransactionContent(
						selectionId,
						metadata.getRecordFormat(),
						head.getSchema().getStore(metadata.getBaseStoreId()),
						compileCondition(head, metadata.getSelection(), conditions == null ? null : conditions.get(selectionId)),
						flatteningInstructions[selectionId]);
				// The selections have distinct ids, so they are published together
				final CountedCompleter<Void> publisher = scheduler.createTransactionPublisher(sync, content, listeners);
				// The sync counts each publisher before it is submitted, so invoke below waits for
				// all of them.
				sync.addToPendingCount(1);
				QFSPools.commonPool().submit(publisher);
			}
			// This waits for every publisher. A failure in any of them comes out here and leads to
			// the rollback below.
			sync.invoke();
		} catch (RuntimeException | Error e) {
			// Errors are rolled back too, and the original exception is thrown again unchanged.
			listener.transactionRolledBack();
			throw e;
		}
		// The commit goes out only after every selection has been published. It sits outside the
		// try, so a failure here sends no rollback.
		listener.transactionCommitted(head);
	}

	/**
	 * Compiles the condition of a selection into a query on its base store at the given version.
	 *
	 * @param version the version to query
	 * @param selection the selection
	 * @param condition the condition on the selection, may be null
	 * @return the compiled query, null if there is no condition
	 */
	protected static ICompiledQuery compileCondition(IDatastoreVersion version, ISelection selection, ICondition condition) {
		// A missing or always-true condition needs no query, and null stands for the whole base
		// store.
		if (condition == null || BaseConditions.TRUE.equals(condition)) {
			return null;
		}
		// The query returns the selection's field expressions, in selection order.
		final List<String> fields = new ArrayList<>(selection.getFields().size());
		for (ISelectionField field : selection.getFields()) {
			fields.add(field.getExpression());
		}
		return version.getQueryManager().compile(new RecordQuery(selection.getBaseStore(), condition, fields));
	}

}
