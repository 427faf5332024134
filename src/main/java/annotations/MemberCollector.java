/*
 * InvocableMember subtype that adds no fields or methods of its own.
 */
package annotations;

public final class MemberCollector extends InvocableMember
{
}
