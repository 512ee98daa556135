package com.ixdatix.Presentity.data;

/**
 * Known dynamic field type values: 1 to 5, 300 to 302 and 400 to 406.
 * Any other value is treated as unknown (0).
 */

public final class DynamicFieldType {
    /**
     * Sole instance; the private constructor stops others being made outside this class.
     */
    public static final DynamicFieldType INSTANCE = new DynamicFieldType();

    private DynamicFieldType() {
    }

    /**
     * Map integer values to valid Dynamic field type values
     *
     * @param fieldType an integer field type identifier
     * @return a mapped value or default.
     */
    public static int fromInt(final int fieldType) {
        // Known values map to themselves. The gaps 6 to 299 and 303 to 399 fall through to 0.
        int fieldTypeVal;

        switch (fieldType) {
            case 1:
                fieldTypeVal = 1;
                break;
            case 2:
                fieldTypeVal = 2;
                break;
            case 3:
                fieldTypeVal = 3;
                break;
            case 4:
                fieldTypeVal = 4;
                break;
            case 5:
                fieldTypeVal = 5;
                break;
            case 300:
                fieldTypeVal = 300;
                break;
            case 301:
                fieldTypeVal = 301;
                break;
            case 302:
                fieldTypeVal = 302;
                break;
            case 400:
                fieldTypeVal = 400;
                break;
            case 401:
                fieldTypeVal = 401;
                break;
            case 402:
                fieldTypeVal = 402;
                break;
            case 403:
                fieldTypeVal = 403;
                break;
            case 404:
                fieldTypeVal = 404;
                break;
            case 405:
                fieldTypeVal = 405;
                break;
            case 406:
                fieldTypeVal = 406;
                break;

            // Unknown ids, negatives and 0 itself all return 0, so the result cannot tell them
            // apart.
            default:
                fieldTypeVal = 0;
        }
        return fieldTypeVal;
    }
}
