package tellevia.storage_manager.type_definition.types;

/**
 * A choice: every alternative has its columns, and those of the alternatives not present stay
 * NULL. An element inside it is kept as a single element.
 */
public class ChoiceTypeDefinition extends SequenceTypeDefinition {
}
