/*
 * Carries a VK API error out of VK.api, with the numeric error_code as a field and error_msg as
 * the exception message.
 */
package my.music;

/**
 * An error answer of the VK API: {"error": {"error_code": 5, "error_msg": "..."}}. The message is
 * error_msg, which VK.error shows to the user.
 */
public class VKException extends Exception {
    public final int error_code;

    public VKException(int error_code, String error_msg) {
        super(error_msg);
        this.error_code = error_code;
    }
}
