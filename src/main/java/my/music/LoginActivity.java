package my.music;

/**
 * What MyActivity opens when the user is signed out: the VK sign-in screen.
 */
public class LoginActivity extends VKLogin {
}
