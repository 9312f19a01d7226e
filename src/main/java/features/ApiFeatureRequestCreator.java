package features;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import java.util.ArrayList;

/**
 * Parcelable.Creator that rebuilds an ApiFeatureRequest from a SafeParcelable parcel. It reads the
 * object header to find where the object ends, walks the fields by id up to that point, and passes
 * the values to the constructor.
 */
public final class ApiFeatureRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Returns the end offset of this object's data. The loop below never reads past it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList features = null;
        String fourthField = null;
        String thirdField = null;
        boolean flag = false;
        // A field may appear in any order or not at all. A missing field keeps its null or false
        // default.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                features = SafeParcelReader.createTypedList(parcel, header, Feature.CREATOR);
            } else if (fieldId == 2) {
                flag = SafeParcelReader.readBoolean(parcel, header);
            } else if (fieldId == 3) {
                thirdField = SafeParcelReader.createString(parcel, header);
            } else if (fieldId != 4) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                fourthField = SafeParcelReader.createString(parcel, header);
            }
        }
        // Throws if the reads ended anywhere other than the end position from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ApiFeatureRequest(features, flag, thirdField, fourthField);
    }

    @Override
    public final Object[] newArray(int i) {
        // Typed array creation that Parcelable.Creator requires for arrays; every element starts
        // as null.
        return new ApiFeatureRequest[i];
    }
}
