/*
 * Fixes an AuditLogger and a RaldeVanTocDaoImpl pattern, then on each invoke casts the argument to
 * AuditLogger.TableRow and hands all three to AuditLogger.bindMemberPattern.
 */
package resolve.bind;

import kotlin.jvm.functions.Function1;

import app.types.RaldeVanTocDaoImpl;

class MemberPairBinder implements Function1 {
    private final AuditLogger descriptor;
    private final RaldeVanTocDaoImpl pattern;

    public MemberPairBinder(AuditLogger descriptor, RaldeVanTocDaoImpl pattern) {
        this.descriptor = descriptor;
        this.pattern = pattern;
    }

    public Object invoke(Object object) {
        return AuditLogger.bindMemberPattern(this.descriptor, this.pattern, (AuditLogger.TableRow) object);
    }
}
