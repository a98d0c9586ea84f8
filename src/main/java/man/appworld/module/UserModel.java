package man.appworld.module;

/**
 * The signed-in user; Block holds the blocked manga IDs as one string (AppCommon.convertListToString).
 */
public class UserModel {
    public String Email = "";
    public String Block = "";
}
