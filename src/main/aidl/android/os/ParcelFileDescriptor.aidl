// The framework's own parcelable, declared for Debian's aidl, which ships no framework.aidl.
package android.os;

parcelable ParcelFileDescriptor;
