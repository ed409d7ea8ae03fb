package unnamed;

/**
 * Marks a displayable that draws its own header, soft-key bar, menu and dialogs (every
 * CommandScreen), as against the platform's screens such as TextBox and Form.
 */
public interface ScreenView {
}
