package com.selsaren.store.query.impl;

import com.selsaren.condition.IBaseCondition;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.IConstantCondition;
import com.selsaren.condition.IDynamicCondition;
import com.selsaren.condition.impl.ConstantCondition;
import com.selsaren.condition.impl.DynamicCondition;
import com.selsaren.trove.impl.QIntSet;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.procedure.TObjectIntProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helping to map the parameters of a condition to prepared query variable or to define a positionnal
 * ordering of those parameters.
 *  
 * The rules are the following:
 * 1. If a dynamic condition is assigned to an argument index and an argument name it keeps the
 * given name and index.
 * 2. If a dynamic condition is only assigned to a name it only keeps the name and the index is 
 * generated.
 * 3. If a dynamic condition is only assigned to an index, it only keeps the index and the
 * name is generated.
 * 4. If an condition is not assigned to an index or a name, a name is computed using the field
 * name (plus a generated index if the field name is used several times in the same condition).
 * The index is also generated from an unused index.
 * 
 */
public class ConditionParameterMapper {

	/**
	 * State gathered in a first pass over the condition tree, then used to fill in missing
	 * parameter names and indexes.
	 */
	protected static class MappingContext {
		// argument name -> index given or generated
		protected final TObjectIntMap<String> nameToIndex = new TObjectIntHashMap<>();
		// index -> argument name 
		protected final TIntObjectMap<String> indexToName = new TIntObjectHashMap<>();
		// set the argument index -> not available for another dynamic condition 
		protected final TIntSet indexes = new TIntHashSet();
		// set used to check if the name generated has never been used (to avoid collision)
		protected final Set<String> fields = new HashSet<>();
		// set used to check if the name generated has been used in the conditions
		protected final Set<String> userDefinedNames = new HashSet<>();
		// field name that belong to the repeatedFields set keep an index
		protected final Set<String> repeatedFields = new HashSet<>();
	}
	
	protected final ICondition originalCondition;
	protected final ICondition completedCondition;
	protected final TObjectIntMap<String> nameToIndex;
	protected final int maxIndex;
	
	/**
	 * The first pass records the user-given names and indexes, so generated ones in the second
	 * pass cannot collide with them.
	 */
	public ConditionParameterMapper(ICondition cd) {
		this.originalCondition = cd;
		
		MappingContext context = new MappingContext();
		// fill the maps use to complete the parameters information
		computeMappingContext(context);
		this.completedCondition = complete(originalCondition, context); 
		// The highest index in use sets the parameter array length, so gaps in indexes leave null
		// slots.
		this.maxIndex = QIntSet.findMaximum(context.indexes);
		this.nameToIndex = context.nameToIndex;
	}
	
	public int getMaxIndex() {
		return maxIndex;
	}
	
	public ICondition getCompletedCondition() {
		return completedCondition;
	}
	
	public TObjectIntMap<String> getNameToIndexMap() {
		return nameToIndex;
	}
	
	/**
	 * Converts named parameters to a positional array; every mapped name must be present or the
	 * call fails listing all missing names.
	 */
	public Object[] toParametersByIndex(Map<String, Object> parameterByName) {
		int nbrPara = getMaxIndex() + 1;
		final Object[] parameters = new Object[nbrPara];
		final Set<String> missingParameters = new HashSet<>();
		nameToIndex.forEachEntry(new TObjectIntProcedure<String>(){
			@Override
			public boolean execute(String paraName, int index) {
				if(parameterByName.containsKey(paraName) == false) {
					missingParameters.add(paraName);
				} else {
					parameters[index] = parameterByName.get(paraName);
				}
				return true;
			}
		});
		if(missingParameters.size() != 0) {
			throw new IllegalArgumentException("No enough parameter to execute the query (" + getCompletedCondition()
					+"). Parameter(s) missing : " + missingParameters.toString());
		}
		return parameters;
	}

	public void checkNumberParameters(Object[] parameters) {
		final int nRequired = this.getMaxIndex() + 1;
		// A condition without dynamic parts needs no parameters, so a null array is then accepted.
		if(nRequired != 0 && (parameters == null || parameters.length < nRequired)) {
			int nbrArgGiven = parameters == null ? 0 : parameters.length;			
			throw new IllegalArgumentException(
					"Not enough parameters to execute the prepared query with the condition "
							+ this.getCompletedCondition() + ". Number parameters needed: "
							+ nRequired + ", number parameters given: "
							+ nbrArgGiven);
		}		
	}

	public String[] getNamesArray() {

		final String[] names = new String[this.getMaxIndex() + 1];
		nameToIndex.forEachEntry(new TObjectIntProcedure<String>() {
			@Override
			public boolean execute(String name, int index) {
				names[index] = name;
				return true;
			}
		});
		return names;
	}
	
	/**
	 * Second pass: rebuilds each dynamic condition with both a name and an index, reusing a
	 * pairing already recorded for its name or index.
	 */
	protected ICondition complete(ICondition cd, MappingContext context) {
		if((cd instanceof IBaseCondition) == false) {
			return cd;
		}
		IBaseCondition bcd = (IBaseCondition )cd;
		if(bcd.hasConstantOperand()) {
			return completeParent((IConstantCondition)bcd, context);
		} else {
			DynamicCondition pcd = (DynamicCondition) bcd;
		
			final String userDefinedName = pcd.getParameterName();
			final int userDefinedIndex = pcd.getParameterIndex();
			
			// Names are compared by reference against the sentinel, so only that exact constant
			// means no name was given.
			if(userDefinedName != IDynamicCondition.PARAMETER_NAME_NOT_GIVEN
					& context.nameToIndex.containsKey(userDefinedName)) {
				return new DynamicCondition(
						pcd.getFields(), 
						pcd.getImplementationCode(),
						userDefinedName,
						context.nameToIndex.get(userDefinedName));
			} else if (userDefinedIndex != -1
					& context.indexToName.containsKey(userDefinedIndex)) {
				return new DynamicCondition(
						pcd.getFields(), 
						pcd.getImplementationCode(),
						context.indexToName.get(userDefinedIndex),
						userDefinedIndex);				
			} 
			
			final String field = pcd.getFields()[0];
			final String paraName = (userDefinedName == IDynamicCondition.PARAMETER_NAME_NOT_GIVEN) ?
					generateName(context, field) : userDefinedName;
			
			// A generated index takes the lowest free one, e.g. with 0 and 2 used it returns 1.
			final int index = (userDefinedIndex == -1) ? 
					generateAnUnusedIndex(context) : userDefinedIndex;
			
			context.nameToIndex.put(paraName, index);
			context.indexToName.put(index, paraName);
			context.indexes.add(index);
			
			return new DynamicCondition(
					pcd.getFields(), 
					pcd.getImplementationCode(),
					paraName,
					index);
		}
	}
	
	protected int generateAnUnusedIndex(MappingContext context) {
		int index = 0;
		while(context.indexes.contains(index)) {
			index ++;
		}
		return index;
	}

	/**
	 * The field name itself is used unless a user name equals it or the field appears in several
	 * conditions; then suffixes _1, _2 and so on are tried until unused.
	 */
	protected String generateName(MappingContext context, String field) {
		String paraName = field;
		if(context.userDefinedNames.contains(paraName) 
				 || context.repeatedFields.contains(paraName)) {
			int i = 1;
			do {
				paraName = field +"_" + i;	
				i++;	
			} while(context.userDefinedNames.contains(paraName) 
					|| context.nameToIndex.containsKey(paraName)
					|| context.fields.contains(paraName));
			return paraName;
		}
		return paraName;
	}
	
	protected ICondition completeParent(IConstantCondition ccd, MappingContext context) {
		ICondition[] scds = ccd.getSubConditions();
		int n = scds.length;
		if(n == 0) {
			return ccd;
		}
		ICondition[] subConditions = new ICondition[n];
		for(int i = 0; i < n; i++) {
			subConditions[i] = this.complete(scds[i], context);
		}
		return new ConstantCondition(
				ccd.getFields(), 
				subConditions, 
				ccd.getOperand(),
				ccd.getImplementationCode());
	}

	/**
	 * First pass: collects names, indexes and field usage, rejecting one name bound to two indexes
	 * or one index bound to two names.
	 */
	protected void computeMappingContext(MappingContext context) {
		computeMappingContext(originalCondition, context);
	}

	protected void computeMappingContext(ICondition cd, MappingContext context) {
		if((cd instanceof IBaseCondition) == false) {
			return;
		}
		IBaseCondition bcd = (IBaseCondition )cd;
		if(bcd.hasConstantOperand()) {
			for(ICondition scd : ((IConstantCondition)bcd).getSubConditions()) {
				computeMappingContext(scd, context);
			}
		} else {
			
			DynamicCondition pcd = (DynamicCondition) bcd;
		
			String userDefinedName = pcd.getParameterName();
			String fieldName = pcd.getFields()[0];
			int index = pcd.getParameterIndex();
			
			if(userDefinedName != IDynamicCondition.PARAMETER_NAME_NOT_GIVEN) {
			
				context.userDefinedNames.add(userDefinedName);
				if(index != -1) {
					
					if(context.nameToIndex.containsKey(userDefinedName) 
							&& context.nameToIndex.get(userDefinedName) != index) {
						throw new IllegalArgumentException("Problem as compiling the condition "
								+ originalCondition + ". Two dynamic subconditions with the same argument name: " 
								+ userDefinedName 
								+ " but the arguments indexes are different: " 
								+ context.nameToIndex.get(userDefinedName) 
								+ " and " + index);
					} else if(context.indexToName.containsKey(index) 
							&& !userDefinedName.equals(context.indexToName.get(index))) {
						throw new IllegalArgumentException("Problem as compiling the condition "
								+ originalCondition + ". Two dynamic subconditions with the same argument index: " 
								+ index
								+ " but the arguments names are different: " 
								+ context.indexToName.get(index) 
								+ " and " + userDefinedName);						
					}
					
					context.nameToIndex.put(userDefinedName, index);
					context.indexToName.put(index, userDefinedName);
				}
			} else if(context.fields.contains(fieldName)){
				context.repeatedFields.add(fieldName);
			} else {
				context.fields.add(fieldName);
			}
			if(index != -1) {
				context.indexes.add(pcd.getParameterIndex());
			}
		}
	}
}
