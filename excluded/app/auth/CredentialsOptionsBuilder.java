/*
 * Collects the force-save flag and an account name for CredentialsOptions. They start from the
 * defaults false and null, or are copied out of an existing options object through its static
 * getters.
 */
package app.auth;

/**
 * Builder for {@link CredentialsOptions}.
 *
 * @see CredentialsOptions
 */
@Deprecated
public final class CredentialsOptionsBuilder {

    protected Boolean forceSaveDialog = false;

    protected String accountName;
 
    /**
     * Returns this so calls can chain before the builder goes to the CredentialsOptions
     * constructor.
     */
    public final CredentialsOptionsBuilder setAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public CredentialsOptionsBuilder() {
    }

    /**
     * Constructs a CredentialsOptionsBuilder from a CredentialsOptions object.
     */
    public CredentialsOptionsBuilder(CredentialsOptions options) {
        CredentialsOptions.getConsumerPackage(options);
        this.forceSaveDialog = CredentialsOptions.getForceSaveDialog(options);
        this.accountName = CredentialsOptions.getLogSessionId(options);
    }

}
