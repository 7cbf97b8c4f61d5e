package com.selsaren.pool.impl;

import com.selsaren.column.IColumn;
import com.selsaren.column.impl.ChunkedColumn;
import com.selsaren.concurrent.cancellable.impl.CancellableForkJoinTask;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * ExecutionGraph is a directed multi-DAG of tasks to execute.
 * Children of a node in the graph can be executed in parallel and the parent will be executed once all its children are done.
 *
 * New nodes are added to the graph with {@link #add(ITask)}.
 * You can link two tasks using the DirectedExecutionGraph.link method.
 *
 * Once the graph is ready to be executed, it is run by a call to {@link #execute()},
 * after which no contribution is allowed anymore.
 * The execute method first runs all the leaf tasks, ie the tasks without children,
 * then each parent once its children are done.
 *
 * @param <T> extends {@link ITask}
 */
public class DirectedExecutionGraph<T extends DirectedExecutionGraph.ITask> {

	/** Graph mapping: T Object -> int */
	private final IWritableDictionary<T> tasks;

	/** Execution nodes, indexed by the position of their task */
	protected final IColumn<ExecNode<T>> nodes;

	/** Set of nodes without children in the Graph. */
	protected final Set<ExecNode<T>> leaves;

	/** Execution flag, when it is true, the graph can not be modified nor executed anymore */
	private boolean executed = false;

	public DirectedExecutionGraph() {
		this.tasks = new Dictionary<>();
		// Chunked storage growing on demand; read by task position from the dictionary.
		this.nodes = new ChunkedColumn<>(32, true, null);
		this.leaves = new HashSet<>();
	}

	/**
	 * Declares an edge between the parent and the child: the parent is executed
	 * once all its children are done.
	 *
	 * @param parent Parent node of the edge
	 * @param child Child node of the edge
	 */
	public synchronized void link(T parent, T child) {
		ensureNotExecuted();

		link(map(parent), map(child));
	}

	/**
	 * Declares an edge between the parent and the child, the parent being executed
	 * once any of its children is done (see ExecNode documentation).
	 *
	 * @param parent Parent node of the edge
	 * @param child Child node of the edge
	 */
	public synchronized void linkAny(T parent, T child) {
		ensureNotExecuted();

		// Size before mapping tells whether the parent was already in the graph.
		final int beforeSize = tasks.size();
		final ExecNode<T> execNodeParent = map(parent);
		// an already present parent that waits for all its children cannot switch to any child
		if(tasks.size() == beforeSize && execNodeParent.childrenCount > 0) {
			throw new IllegalArgumentException("Cannot mix link() and linkAny() for a parent task");
		}
		link(execNodeParent, map(child));
		// Called after linking so the count increment done by link is overwritten with ANY_CHILD.
		execNodeParent.setAnychild();
	}

	/**
	 * Adds an object to the graph.
	 *
	 * @param enode Object to add to graph
	 * @return The task held by the graph, which is the already present one if any
	 */
	public synchronized T add(T enode) {
		ensureNotExecuted();

		return map(enode).getTask();
	}

	/**
	 * @return the graph's object associated to enode, null if not found.
	 * @param enode : the object to look for
	 */
	public T get(T enode) {
		final IDictionary<T> tasks = this.tasks;

		final int i = tasks.getPosition(enode);
		// A negative position means the task was never added.
		return (i < 0) ? null : tasks.read(i);
	}

	public List<T> getParents(T enode) {
		final int x = tasks.getPosition(enode);
		if (x < 0) {
			// Null for an unknown task, and also for a task without parents, never an empty list.
			return null;
		}

		final ExecNode<T> exec = nodes.read(x);
		final Set<ExecNode<T>> execParents = exec.parents;
		if (execParents != null) {
			final List<T> nodes = new ArrayList<>(execParents.size());
			for (ExecNode<T> execParent : execParents) {
				nodes.add(execParent.getTask());
			}
			return nodes;
		}

		return null;
	}

	public IDictionary<T> getTasks() {
		return tasks;
	}

	public synchronized boolean isExecuted() {
		return executed;
	}

	/**
	 * Execute the whole graph, starting from leaves:
	 * children first -> then parent scheduling logic.
	 */
	public synchronized void execute() {
		if (!this.executed) {
			if (ForkJoinTask.inForkJoinPool()) {
				// Inside a pool the leaves run in parallel; outside one they run one after the
				// other on the calling thread.
				ForkJoinTask.invokeAll(this.leaves);
			} else {
				for (ExecNode<T> leave : this.leaves) {
					leave.invoke();
				}
			}
			// Set only after every leaf, and through them every reachable parent, has run, so
			// execute runs the graph at most once.
			executed = true;
		}
	}

	/**
	 * Checks if the graph was executed, since no further modification is allowed.
	 */
	protected void ensureNotExecuted() {
		if (this.executed) {
			throw new IllegalStateException("Contribution to the graph after execution is forbidden.");
		}
	}

	protected void link(ExecNode<T> execNodeParent, ExecNode<T> execNodeChild) {
		// remove node from leaves to execute since execNodeParent now has a child.
		this.leaves.remove(execNodeParent);
		execNodeChild.addParent(execNodeParent);
	}

	/**
	 * Adds graph node enode and returns its execution node.
	 * If it is already present in the graph, the existing execution node is returned.
	 *
	 * @param enode the task to map
	 * @return an ExecNode<T> (see declaration) if enode was added or loaded from graph.
	 */
	protected ExecNode<T> map(T enode) {
		final int offset = tasks.size();
		int i = tasks.map(enode);

		ExecNode<T> exec;
		// The dictionary returns a new position at or past the previous size only for a task not
		// yet present.
		if (i >= offset) {
			exec = new ExecNode<>(enode);
			nodes.ensureCapacity(i + 1);
			nodes.write(i, exec);
			// New nodes start as leaves until a child is linked to them.
			this.leaves.add(exec);
			return exec;
		} else {
			return nodes.read(i);
		}
	}

	/**
	 * Specific fork join task wrapping the executable node : it records the remaining computed children before being ready.
	 * It also embeds the recursive execution loop, looking for ready parents to execute after its own execution.
	 *
	 */
	protected static class ExecNode<T extends ITask> extends CancellableForkJoinTask<Void> {

		private static final long serialVersionUID = 8221122426799681498L;

		/**
		 * Atomic updates on the volatile count let several children finish concurrently without
		 * locking.
		 */
		protected static AtomicIntegerFieldUpdater<ExecNode> childrenCountUpdater = AtomicIntegerFieldUpdater.newUpdater(ExecNode.class, "childrenCount");
		protected static final int ANY_CHILD = -1;

		/** Representation of the executed object */
		protected final T task;

		/** Nodes to notify once this node is executed. */
		protected Set<ExecNode<T>> parents = null;

		/**
		 * Number of remaining children to execute before this node can be executed.
		 * If childrenCount is equal to {@link #ANY_CHILD} the execution of any child is sufficient to execute this node.
		 */
		protected volatile int childrenCount = 0;

		public ExecNode(T task) {
			this.task = task;
		}

		public boolean isAnyChild() {
			// True for ANY_CHILD, and also for a node whose children are all done.
			return this.childrenCount <= 0;
		}

		public void setAnychild() {
			this.childrenCount = ANY_CHILD;
		}

		/**
		 * Add a parent to the node. It triggers a "child" declaration in the parent.
		 *
		 * @param parent the node parent
		 */
		public void addParent(ExecNode<T> parent) {
			if (parents == null) {
				parents = new HashSet<>();
			}
			// A duplicate edge is ignored, so the parent's count is not raised twice.
			if (parents.add(parent)) {
				parent.addChild();
			}
		}

		protected void addChild() {
			childrenCountUpdater.incrementAndGet(this);
		}

		/**
		 * Triggered when the child is done (= continuation)
		 *
		 * @return true if this node is ready to be executed
		 */
		protected boolean childExecuted() {
			final int newCount = childrenCountUpdater.decrementAndGet(this);
			// Ready when the last child of a wait-all parent finishes (count reaches 0), or at the
			// first child of an any-child parent (-1 becomes -2); later children give lower values
			// and never start it again.
			return newCount == 0 || newCount == ANY_CHILD - 1;
		}

		public T getTask() {
			return this.task;
		}

		@Override
		public Void getRawResult() {
			return null;
		}

		@Override
		protected void setRawResult(Void value) {
		}

		/**
		 * Execute the task and manage node to node synchronization.
		 */
		protected boolean executeTask() {
			task.exec();

			if (parents != null) {
				if (inForkJoinPool()) {
					// run the parents that are ready
					List<ExecNode<T>> executableParents = null;
					// Ready parents are collected first, then run together, so siblings run in
					// parallel.
					for (ExecNode<T> p : this.parents) {
						if (p.childExecuted()) {
							if (executableParents == null) {
								executableParents = new ArrayList<>();
							}
							executableParents.add(p);
						}
					}
					if (executableParents != null) {
						ForkJoinTask.invokeAll(executableParents);
					}
				} else {
					// run the parents that are ready
					for (ExecNode<T> p : this.parents) {
						if (p.childExecuted()) {
							p.invoke();
						}
					}
				}
			}
			return true;
		}
	}

	public interface ITask {
		public void exec();
	}
}
