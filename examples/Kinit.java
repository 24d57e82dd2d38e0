/*
 * Runs one AS exchange from the command line: the first argument is the principal, the second the
 * password. It prints what the builder's action returns, or, on a KrbException, that exception's
 * return code and message.
 */
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

/**
 * Asks the realm's KDC for a ticket-granting ticket:
 * java -Djava.security.krb5.conf=FILE -cp target/classes examples/Kinit.java user@REALM password
 */
public class Kinit {
    public static void main(String[] args) throws Exception {
        try {
            KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName(args[0]), args[1].toCharArray());
            System.out.println(builder.action().getCreds());
        } catch (KrbException e) {
            System.out.println("KrbException " + e.returnCode() + ": " + e.getMessage());
        }
    }
}
