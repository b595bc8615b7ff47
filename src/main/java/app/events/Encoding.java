package app.events;

/**
 * The encryption of one field group: the crypter that seals the group's text.
 */
public class Encoding {
    /**
     * Set once, so the same crypter seals every value of the group.
     */
    public final Crypter crypter;

    public Encoding(Crypter crypter) {
        this.crypter = crypter;
    }
}
