// Stand-in for the phone's contacts provider (authority com.android.contacts), which a device has and Robolectric
// has not: it holds the contact book seeded from stubs/contacts.xml (names, numbers as typed, photos) and answers the
// ContactsContract queries the app makes: PhoneLookup by number (the system's loose number match), a contact's photo
// and the phone numbers of the data table. Like the real one it needs READ_CONTACTS. Register it with
// Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
package com.ixdatix.Presentity.stubs;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ContactsProvider extends ContentProvider {
    private static final int PHONE_LOOKUP = 1, CONTACT_PHOTO = 2, PHONES = 3, PHONE_ID = 4;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URIS.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        URIS.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        URIS.addURI(ContactsContract.AUTHORITY, "data/phones/#", PHONE_ID);
    }

    private static final class Contact { long id; String name; byte[] photo; }
    private static final class Number { long id; Contact contact; String number, label; int type; }

    private final List<Number> numbers = new ArrayList<>();

    @Override
    public boolean onCreate() {
        try (InputStream in = ContactsProvider.class.getResourceAsStream("/stubs/contacts.xml")) {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("contact");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                Contact c = new Contact();
                c.id = Long.parseLong(e.getAttribute("id"));
                c.name = e.getAttribute("name");
                if (!e.getAttribute("photo").isEmpty()) {
                    try (InputStream photo = ContactsProvider.class.getResourceAsStream("/stubs/" + e.getAttribute("photo"))) {
                        c.photo = photo.readAllBytes();
                    }
                }
                NodeList phones = e.getElementsByTagName("phone");
                for (int j = 0; j < phones.getLength(); j++) {
                    Element p = (Element) phones.item(j);
                    Number n = new Number();
                    n.id = numbers.size() + 1;
                    n.contact = c;
                    n.number = p.getAttribute("number");
                    n.type = Integer.parseInt(p.getAttribute("type"));
                    n.label = p.getAttribute("label");
                    numbers.add(n);
                }
            }
            return true;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read stubs/contacts.xml", e);
        }
    }

    /**
     * In this stub, selection, selectionArgs and sortOrder are ignored, so every row the URI
     * matches comes back in seeding order. The platform contacts provider filters and sorts by
     * them. With a null projection, the columns here are the keys of the first row, so a query
     * that matches nothing gives a cursor with no columns. The platform provider still names its
     * columns on an empty result.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: reading contacts requires " + Manifest.permission.READ_CONTACTS);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        switch (URIS.match(uri)) {
            case PHONE_LOOKUP: {
                String wanted = uri.getLastPathSegment();
                for (Number n : numbers) if (PhoneNumberUtils.compare(getContext(), n.number, wanted)) rows.add(row(n));
                break;
            }
            case CONTACT_PHOTO: {
                long id = Long.parseLong(uri.getPathSegments().get(1));
                for (Number n : numbers) {
                    if (n.contact.id == id && n.contact.photo != null) {
                        Map<String, Object> r = new LinkedHashMap<>();
                        r.put(ContactsContract.Contacts.Photo.PHOTO, n.contact.photo);
                        rows.add(r);
                        break;
                    }
                }
                break;
            }
            case PHONES:
                for (Number n : numbers) rows.add(row(n));
                break;
            case PHONE_ID:
                for (Number n : numbers) if (n.id == Long.parseLong(uri.getLastPathSegment())) rows.add(row(n));
                break;
            default:
                throw new IllegalArgumentException("Unknown contacts URI " + uri);
        }
        String[] columns = projection != null ? projection : rows.isEmpty() ? new String[0] : rows.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> r : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = r.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    /** One number of a contact, under the column names of PhoneLookup and of the phone data rows. */
    private static Map<String, Object> row(Number n) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put(ContactsContract.PhoneLookup._ID, n.contact.id);
        r.put(Phone.CONTACT_ID, n.contact.id);
        r.put(ContactsContract.PhoneLookup.DISPLAY_NAME, n.contact.name);
        r.put(ContactsContract.PhoneLookup.NUMBER, n.number);
        r.put(ContactsContract.PhoneLookup.TYPE, n.type);
        r.put(ContactsContract.PhoneLookup.LABEL, n.label);
        r.put(Phone.NUMBER, n.number);
        r.put(Phone.TYPE, n.type);
        r.put(Phone.LABEL, n.label);
        if (n.contact.photo != null) {
            String photo = Uri.withAppendedPath(contactUri(n.contact.id), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString();
            r.put(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI, photo);
            r.put(ContactsContract.PhoneLookup.PHOTO_URI, photo);
        }
        return r;
    }

    private static Uri contactUri(long contactId) {
        return android.content.ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
    }

    @Override
    public String getType(Uri uri) {
        switch (URIS.match(uri)) {
            case PHONE_LOOKUP: case PHONES: return Phone.CONTENT_TYPE;
            case PHONE_ID: return Phone.CONTENT_ITEM_TYPE;
            case CONTACT_PHOTO: return ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
            default: return null;
        }
    }

    /**
     * In this stub, insert, delete and update always throw UnsupportedOperationException. The
     * platform contacts provider carries them out for a caller that holds WRITE_CONTACTS.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The app adds contacts through the contacts app (Intents.Insert), not here");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app does not delete contacts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app does not change contacts");
    }
}
