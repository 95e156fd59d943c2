package quabedex.base.variables.computation;

/**
 * This class represents an entity in a string constant that is formed by concatenating various elements.
 */
public class StrEntity
{

}
