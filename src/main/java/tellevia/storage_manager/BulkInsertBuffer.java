/*
 * Collects instances by element name so they can be inserted one group at a time. The
 * LinkedHashMap keeps the groups in the order each name was first added, and each group keeps its
 * instances in add order.
 */
package tellevia.storage_manager;

import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.TypedInstance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances waiting to be inserted, grouped by element in the order they were added.
 */
public class BulkInsertBuffer {
	private Map<ElementName, List<TypedInstance>> buffer = new LinkedHashMap<ElementName, List<TypedInstance>>();

	public void add(ElementName elementName, TypedInstance instance) {
		List<TypedInstance> list = buffer.get(elementName);
		if (list == null) {
			list = new ArrayList<TypedInstance>();
			buffer.put(elementName, list);
		}
		list.add(instance);
	}

	public Map<ElementName, List<TypedInstance>> getBuffer() {
		// Returns the map itself, so callers see later adds and clears.
		return buffer;
	}

	public void clear() {
		buffer.clear();
	}
}
