package mn.mongoldaatgal.www.mongoldaatgal;

import android.util.Patterns;
import android.widget.EditText;

/**
 * Form checks. Each method checks every field it is given, marks each wrong one with setError
 * and clears the mark on each right one, and returns true only if all are right.
 */
public class Valids {

    private static boolean filled(EditText et, String message) {
        if (et.getText().toString().trim().isEmpty()) {
            et.setError(message);
            return false;
        }
        // Clearing the error on success removes a mark left by an earlier failed check.
        et.setError(null);
        return true;
    }

    private static boolean digits(EditText et, int length, String message) {
        String s = et.getText().toString().trim();
        // The input is trimmed first, and matches() must cover the whole string, so "1234 5678"
        // fails.
        if (s.length() != length || !s.matches("[0-9]+")) {
            et.setError(message);
            return false;
        }
        et.setError(null);
        return true;
    }

    private static boolean email(EditText et) {
        String s = et.getText().toString().trim();
        // Empty input is rejected before the pattern is tried.
        if (s.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
            et.setError("Имэйл хаягаа зөв оруулна уу.");
            return false;
        }
        et.setError(null);
        return true;
    }

    /**
     * A driver: surname, given name and driving experience in whole years.
     */
    public static boolean validateAwto(EditText fname, EditText lname, EditText exp) {
        // &= is used rather than && so every field is checked and marked even after one has
        // failed.
        boolean valid = filled(fname, "Овгоо оруулна уу.");
        valid &= filled(lname, "Нэрээ оруулна уу.");
        String e = exp.getText().toString().trim();
        // One or two digits, 0 to 99 years; a leading zero such as "05" is accepted.
        if (!e.matches("[0-9]{1,2}")) {
            exp.setError("Жолоодсон жилээ оруулна уу.");
            valid = false;
        } else exp.setError(null);
        return valid;
    }

    /**
     * The whole profile: surname, name, the 8 digits of the register number, address, e-mail and
     * an 8-digit phone number.
     */
    public static boolean validate(EditText lname, EditText name, EditText regNo, EditText door, EditText email, EditText phone) {
        boolean valid = filled(lname, "Овгоо оруулна уу.");
        valid &= filled(name, "Нэрээ оруулна уу.");
        valid &= validrdnumber(regNo);
        valid &= filled(door, "Хаягаа оруулна уу.");
        valid &= email(email);
        valid &= digits(phone, 8, "Утасны дугаараа зөв оруулна уу.");
        return valid;
    }

    /**
     * The 8 digits of a register number; its two letters come from spinners.
     */
    public static boolean validrdnumber(EditText regNo) {
        return digits(regNo, 8, "Регистрийн дугаараа зөв оруулна уу.");
    }

    /**
     * Surname, given name and e-mail.
     */
    public static boolean validateBasic(EditText fname, EditText lname, EditText email) {
        boolean valid = filled(fname, "Овгоо оруулна уу.");
        valid &= filled(lname, "Нэрээ оруулна уу.");
        valid &= email(email);
        return valid;
    }

    /**
     * The street address and the other contact given with the address.
     */
    public static boolean validateAddress(EditText door, EditText other) {
        boolean valid = filled(door, "Хаягаа оруулна уу.");
        valid &= filled(other, "Холбоо барих мэдээллээ оруулна уу.");
        return valid;
    }
}
