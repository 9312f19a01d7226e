/*
 * Holds an AuditLogger and one of its TableRow values, and on invoke passes both, plus the
 * argument without any cast, to AuditLogger.bindMember.
 */
package resolve.bind;

import kotlin.jvm.functions.Function1;

class DescriptorMemberBinder implements Function1 {
    private final AuditLogger descriptor;
    private final AuditLogger.TableRow member;

    public DescriptorMemberBinder(AuditLogger descriptor, AuditLogger.TableRow member) {
        this.descriptor = descriptor;
        this.member = member;
    }

    public Object invoke(Object object) {
        return AuditLogger.bindMember(this.descriptor, this.member, object);
    }
}
