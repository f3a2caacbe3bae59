package tellevia.storage_manager.type_definition.types;

/**
 * An all group: the columns of its elements, each of which occurs at most once.
 */
public class AllTypeDefinition extends SequenceTypeDefinition {
}
