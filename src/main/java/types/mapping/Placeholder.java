package types.mapping;

/**
 * Empty generic class that declares no fields, constructors or methods.
 */
public class Placeholder<T> {}
