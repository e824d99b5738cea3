/**
 * Stand-in for the operator's SMS billing service, which is not rebuilt here. It sends nothing and
 * answers every purchase unpaid; only a test's own call to setPaid may make it answer paid.
 */
public class SmsBilling {

    private static boolean paid = false;

    public static void setPaid(boolean answer) {
        paid = answer;
    }

    public static boolean send(int code) {
        return paid;
    }
}
