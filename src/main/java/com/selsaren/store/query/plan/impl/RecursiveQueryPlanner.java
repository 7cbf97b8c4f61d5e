package com.selsaren.store.query.plan.impl;

import com.selsaren.store.query.IQuery;
import com.selsaren.store.query.plan.IOperation;
import com.selsaren.store.query.plan.IQueryPlan;
import com.selsaren.store.query.plan.IQueryPlanner;
import com.selsaren.store.query.plan.IQueryStoreTree;
import com.selsaren.store.query.plan.IRowMergingPolicy;
import com.selsaren.store.query.plan.IStoreQueryPlanToBe;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Class that found the best Query Plan using a method that will try different plans.
 * <p>
 * In order to reduce the number of plans considered, the exploration of the space is guided. In general, we
 * do a tree exploration and keep track of the best solution we've found so far. For each node except the root,
 * we consider two kinds of plans:
 * <ul>
 * <li> the plans that will be executed after the parent (backward propagation)
 * <li> the plans that will be executed before the parent (forward propagation)
 * </ul>
 * <p>
 * For each of these plans, we first consider only the previous and next steps that are a "recursive call",
 * and we stop as soon as the cost of the plan is higher than the best plan known. This helps only consider a
 * small number of plans. However we might discard a plan + any endings that would make them more interesting.
 * This is acceptable for a heuristic based planner like this.
 * <p>
 * Once all the forward and backward plans have been computed with these two kinds of plans, we "merge" those plans.
 * By that we mean that we search for the best plan that consists of:
 * <ul>
 * <li> the best plan from the subtrees that shall be applied before the execution of this node
 * <li> the plan of this node
 * <li> the best plan from the subtrees that shall be applied after the execution
 * </ul>
 * In order to do this efficiently, we produce the "query plan to be" objects that describe a plan of this
 * type, and in which order the subplans will be executed. Each element is an index of one of the plans
 * for a sub tree. In order to do this we use recursion.
 * <p>
 * For a query plan to be, we select the plan to execute for the first element and insert it first in the
 * query plan list of operations. We then insert the next element (the subtree of which will no longer 
 * be explored) before the first element or after it, for each plan computed.
 * <p>
 * This process is done recursively, until all sub trees have been evaluated. Finally the query plan to
 * be are concretized by building a list of operations, adding the store search operation, the (full scan)
 * operations that should be concatenated with the store search and the back propagation operations.
 * Some pruning is done during the plan construction.
 * Note that we don't construct (in memory) the plans to be, but rather the query plan to be, only
 * keeping in memory the plan to be (indices).
 * <p>
 * There is a small differences between root and other nodes:
 * <ul>
 * <li> the root cannot modify its parent, i.e. backward propagation is not possible
 * <li> the root is searched by definition (no pre-filter)
 * <li> non root nodes can be "no child" nodes, in which case they only search their own store
 * </ul>  
 */
public class RecursiveQueryPlanner implements IQueryPlanner {

    /** The unique instance of this planner */
    public static RecursiveQueryPlanner INSTANCE = new RecursiveQueryPlanner();
    
    /** Simple constructor */
    protected RecursiveQueryPlanner() {
        // blank
    }
    
    @Override
    public IQueryPlan getPlan(IQuery query, IQueryStoreTree tree) {
        // With no tree there is nothing to search, so the plan has no operations.
        if (tree == null) {
            return new QueryPlan(Collections.emptyList());
        }

        IRowMergingPolicy rowMergingPolicy = new MatchRowMergingPolicy();
        
        // The root is planned with no parent available and nothing processed, so backward
        // propagation into a parent is never considered for it.
        return findPlan(query, tree, tree.getRoot(), false, Collections.emptyList(), rowMergingPolicy);
    }
    
    /**
     * Recursive method to find a plan, starting from the subtrees.
     * 
     * First scan all subtrees and find all possible plans, consisting of execution before or after 1 of the subtrees,
     * etc. until all subtrees.
     * Then scan all those plan with this current node (with the possibility to insert before, after previous
     * subtree, after next subtree, etc.)
     * @param query the query being executed
     * @param tree the query tree
     * @param currentNode the node to compute the plan for 
     * @param parentAvailable true if we plan for a child that shall be filtered by the parent
     * @param alreadyProcessed the store that have already been visited/processed. 
     * @param rowMergingPolicy the policy used to merge rows for back propagation
     * @return the best plan found
     */
    protected IQueryPlan findPlan(IQuery query, IQueryStoreTree tree, ITreeStoreNode currentNode, boolean parentAvailable, Collection<ITreeStoreNode> alreadyProcessed, IRowMergingPolicy rowMergingPolicy) {
        Collection<ITreeStoreNode> childrenAsColl = tree.getChildren(currentNode);
        ITreeStoreNode[] children = childrenAsColl.toArray(new ITreeStoreNode[0]);
        IQueryPlan[] childrenPlans = new IQueryPlan[children.length];
        IQueryPlan[] childrenPlansParentAvailable = new IQueryPlan[children.length];

        // Children planned with the parent available must treat this node as processed, so their
        // back propagation does not modify it.
        Collection<ITreeStoreNode> alreadyProcessedWithMe = new HashSet<ITreeStoreNode>(alreadyProcessed);
        alreadyProcessedWithMe.add(currentNode);
        for (int i = 0; i < children.length; i++) {
            // Each child gets two plans: one run before this node (no parent filter) and one run
            // after it, filtered by this node.
            childrenPlans[i] = findPlan(query, tree, children[i], false, alreadyProcessed, rowMergingPolicy);
            childrenPlansParentAvailable[i] = findPlan(query, tree, children[i], true, alreadyProcessedWithMe, rowMergingPolicy);
        }
        
        
        List<IStoreQueryPlanToBe> plansUpToThisChild = new LinkedList<IStoreQueryPlanToBe>();
        if (children.length == 0) {
            // A leaf node only searches its own store, so a single empty ordering is enough.
            plansUpToThisChild.add(QueryPlanToBe.noChild());
        } else {
            plansUpToThisChild.add(QueryPlanToBe.firstChildBefore());
            plansUpToThisChild.add(QueryPlanToBe.firstChildAfter());
            // Each later child is inserted before or after the orderings built so far; insertAfter
            // may return several positions, so the count grows quickly with the number of
            // children.
            for (int i = 1; i < children.length; i++) {
                List<IStoreQueryPlanToBe> plansAfterThisChild = new ArrayList<IStoreQueryPlanToBe>(plansUpToThisChild.size() * (children.length+1));
                for (IStoreQueryPlanToBe planUpToThisChild : plansUpToThisChild) {
                    plansAfterThisChild.add(planUpToThisChild.insertBefore(i));
                    plansAfterThisChild.addAll(planUpToThisChild.insertAfter(i)); // TODO Refactor insert before -> constructor
                }
                plansUpToThisChild = plansAfterThisChild;
            }
        }
        
        List<IStoreQueryPlanToBe> allPlans;
        // Only a non-root node may place the parent in its ordering; PARENT_ID stands for the
        // parent there.
        if (parentAvailable) {
            List<IStoreQueryPlanToBe> plansAfterParent = new ArrayList<IStoreQueryPlanToBe>(plansUpToThisChild.size() * (children.length+2));
            for (IStoreQueryPlanToBe planWithAllChildren : plansUpToThisChild) {
                plansAfterParent.add(planWithAllChildren.insertBefore(PARENT_ID));
                plansAfterParent.addAll(planWithAllChildren.insertAfter(PARENT_ID));
            }
            allPlans = plansAfterParent;
        } else {
            allPlans = plansUpToThisChild;
        }
        
        
        // The running minimum is passed to concretize so that costlier candidates are pruned early
        // and return null.
        int minimalCost = Integer.MAX_VALUE;
        IQueryPlan planWithMinimalCost = null;
        
        for (IStoreQueryPlanToBe planToBe : allPlans) {
            IQueryPlan concretePlan = concretize(planToBe, tree, currentNode, children, childrenPlans, childrenPlansParentAvailable, minimalCost, alreadyProcessedWithMe, rowMergingPolicy);
            if (concretePlan != null && concretePlan.getCost() < minimalCost) {
                minimalCost = concretePlan.getCost();
                planWithMinimalCost = concretePlan;
            }
        }
        
        // This is reached only when every candidate was pruned or overflowed the cost, e.g. a
        // subplan cost of Integer.MAX_VALUE.
        if (planWithMinimalCost == null) {
            throw new QuartetRuntimeException("Could not compute plan for child");
        } else {
            return planWithMinimalCost;
        }
    }
    
    /**
     * Transform a queryPlanToBe into a query plan.
     * The query plan to be only provides ordering on the previous and next plans, the function computes:
     * <ul>
     * <li> the cost of the plan
     * <li> the operations to include
     * </ul>
     * @param queryPlanToBe the query plan to be interpreted
     * @param tree the query tree
     * @param targetStore the node store to consider for the plan
     * @param children the children of this node
     * @param plansWithNoParent the plans for each child, when this node will not send back propagation.
     * @param plansWithParent the plans for each child, when back propagation will happen
     * @param maximalCost the best total plan cost so far for this node (+ subtrees) to use for pruning (only consider plans that are less than this plan)
     * @param alreadyProcessed the list of nodes that shall not be modified by back propagation
     * @param rowMergingPolicy the policy used to find rows to merge with for back propagation
     * @return the best plan for this queryPlanToBe.
     */
    public IQueryPlan concretize(IStoreQueryPlanToBe queryPlanToBe, IQueryStoreTree tree, ITreeStoreNode targetStore, ITreeStoreNode[] children, IQueryPlan[] plansWithNoParent, IQueryPlan[] plansWithParent, int maximalCost, Collection<ITreeStoreNode> alreadyProcessed, IRowMergingPolicy rowMergingPolicy) {
        ITreeStoreNode parent = tree.getParent(targetStore);
        
        // Child subplans are summed first, since they are cheap to read, so expensive plans are
        // dropped before building any operation.
        int cost = 0;
        int[] before = queryPlanToBe.getBefore();
        for (int child : before) {
            if (child != PARENT_ID) {
                // the parent has no sub plan to account for here
                cost += plansWithNoParent[child].getCost();
            }
        }
        for (int child : queryPlanToBe.getAfter()) {
            if (child != PARENT_ID) {
                // Children placed after this node use their parent-filtered plan and cost.
                cost += plansWithParent[child].getCost();
            }
        }
        
        // Pruning uses a strict greater-than here; findPlan then keeps only plans strictly cheaper
        // than the best.
        if (cost > maximalCost) {
            return null;
        }
        
        ITreeStoreNode[] nodesBefore = new ITreeStoreNode[before.length];
        for (int i = 0; i < before.length; i++) {
            int beforeNode = before[i];
            if (beforeNode == PARENT_ID) {
                // The parent can only appear in the before list when parentAvailable was true, so
                // parent is non-null in that case.
                nodesBefore[i] = parent;
            } else {
                nodesBefore[i] = children[beforeNode];
            }
        }
        // The store search is built with the stores that run first as its support, since their
        // results filter this search.
        IOperation storeOperation = createSearchOperation(tree, targetStore, nodesBefore);
        
        cost += storeOperation.getCost();
        
        if (cost > maximalCost) {
            return null;
        }
        
        
        List<IOperation> backPropagationOperations = new LinkedList<IOperation>();
        
        Collection<ITreeStoreNode> updated = new HashSet<ITreeStoreNode>();
        updated.add(targetStore);
        
        // Stores already searched before this node are recorded, together with their whole
        // subtrees.
        Collection<ITreeStoreNode> processedStores = new HashSet<ITreeStoreNode>(alreadyProcessed);
        for (int child : queryPlanToBe.getBefore()) {
            addSubTree(tree, child == PARENT_ID ? parent : children[child], processedStores);
        }
        
        Collection<ITreeStoreNode> toUpdate = new HashSet<ITreeStoreNode>();
        toUpdate.add(targetStore);
        
        // This is a worklist: every newly filtered store is queued so that its own neighbours get
        // filtered in turn.
        while (!toUpdate.isEmpty()) {
            ITreeStoreNode filtering = toUpdate.iterator().next();
            toUpdate.remove(filtering);
            // Candidates are asked from the filtering store with the growing updated set; the policy is
            // expected to stop returning nodes already in it, or the loop would not end.
            Collection<ITreeStoreNode> to = rowMergingPolicy.getNodesToMergeWith(tree, filtering, updated, processedStores);
            Collection<ITreeStoreNode> toUpdateDelta = new LinkedList<ITreeStoreNode>();
            for (ITreeStoreNode filtered : to) {
                IOperation backPropagationOperation = new FilterPreviousResult(filtering, filtered, tree);
                cost += backPropagationOperation.getCost();
                // The cost is checked after each back-propagation step, so a long propagation
                // chain is abandoned as soon as it exceeds the best.
                if (cost > maximalCost) {//TODO use distinct maximal cost for local plans???
                    return null;
                }
                backPropagationOperations.add(backPropagationOperation);
                updated.add(filtered);
                toUpdateDelta.add(filtered);
            }
            toUpdate.addAll(toUpdateDelta);
        }


        // Operations are ordered as: subplans run before this node, then this node's search, then
        // subplans run after it, then back propagation.
        List<IOperation> planOperations = new LinkedList<IOperation>();
        for (int child : queryPlanToBe.getBefore()) {
            if(child != PARENT_ID) {
                planOperations.addAll(plansWithNoParent[child].getOperations());
            }
        }
        
        planOperations.add(storeOperation);
        
        for (int child : queryPlanToBe.getAfter()) {
            if(child != PARENT_ID) {
                planOperations.addAll(plansWithParent[child].getOperations());
            }
        }
        
        planOperations.addAll(backPropagationOperations);
        
        return new QueryPlan(planOperations);
    }


    /**
     * The current node and all its descendants are added to the given collection.
     */
    protected void addSubTree(IQueryStoreTree tree, ITreeStoreNode current, Collection<ITreeStoreNode> to) {
        to.add(current);
        for (ITreeStoreNode child : tree.getChildren(current)) {
            addSubTree(tree, child, to);
        }
    }


    protected IOperation createSearchOperation(IQueryStoreTree tree, ITreeStoreNode target, ITreeStoreNode[] support) {
        return tree.get(target).getStoreSearchBuilder().build(support);
    }
    
    /** Id used to idetify the parent in plans (merging). */
    protected static final int PARENT_ID = -1;
}
