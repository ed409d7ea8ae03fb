package unnamed;

public final class SupportedTypeCheck {
    // types 4, 9 and those above 13 are not supported; a missing address counts as supported
    public static boolean isSupportedType(UniqueId address) {
        boolean supported;
        // Types 0 to 13 pass except 4 and 9; negative types also pass.
        if (address == null || (address.getType() <= 13 && address.getType() != 4 && address.getType() != 9)) {
            supported = true;
        } else {
            supported = false;
        }

        return supported;
    }
}
