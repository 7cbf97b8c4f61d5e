package com.selsaren.store.query.plan;

import com.selsaren.condition.ICondition;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.query.plan.condition.IOperand;

import java.util.List;

/**
 * Build a top down search plan
 *
 */
public interface IStoreSearchBuilder {
	/**
	 * @param field The field index
	 * @param operand The operands of the lookup
	 */
	void addPrimaryIndexLookup(int field, IDictionaryOperand[] operand);

	/**
	 * @param field The field index
	 * @param operand The operand of the lookup
	 */
	void addPrimaryIndexMultipleLookup(int field, IDictionaryOperand operand);

	/**
	 * @param field The field index
	 * @param operand The operands of the lookup
	 */
	void addSecondaryIndexLookup(int field, IDictionaryOperand[] operand);
	
	/**
	 * @param field The field index
	 * @param operand The operand of the lookup
	 */
	void addSecondaryIndexMultipleLookup(int field, IDictionaryOperand operand);

	/**
	 * @param field The field index
	 * @param operand The operand of the scan
	 */
	void addFieldScan(int field, IOperand operand);

	/**
	 * Retrieves records based on their partition
	 * 
	 * @param partitionFieldIndex The index of the partitioning field
	 * @param operand The operand selecting the partitions
	 */
	void addAllPartitionSelection(int partitionFieldIndex, IDictionaryOperand operand);
	
	/**
	 * @param cond The condition to scan with
	 */
	void addConditionScan(ICondition cond);

	/**
	 * Removes redundant operations.
	 */
	void removeRedundants();

	/**
	 * Builds the content operations.
	 */
	void buildContentOperations();

	/**
	 * @return The selectivity of the search
	 */
	Selectivity getSelectivity();

	/**
	 * @param currentlyInScope The nodes currently in scope
	 * @return The built operation
	 */
	IOperation build(ITreeStoreNode[] currentlyInScope);

	/**
	 * @return The content operations
	 */
	List<IPartitionContentOperation> getContentOperation();

	/**
	 * @param collector The content operations to add
	 */
	void addContentOperations(List<IPartitionContentOperation> collector);
}
