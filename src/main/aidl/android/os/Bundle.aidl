// Declares Android's Bundle to aidl, which generates no code for it.
package android.os;

parcelable Bundle;
