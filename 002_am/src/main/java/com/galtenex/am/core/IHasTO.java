package com.galtenex.am.core;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IHasTO {

    public ITransferObject toTO();
    public void merge(ITransferObject to);

    /**
     * Merges the given transfer object using the supplied value maps.
     *
     * @param toSource the transfer object to merge from
     * @param toAdaptedValue an adapted value lookup map
     * @param fromEditableValue an editable attribute value lookup map
     */
    public void merge(ITransferObject toSource,
                      Map<String, String> toAdaptedValue,
                      Map<String, Object> fromEditableValue);

    public static class Factory {

        /**
         * Returns null, not an empty list, when the array is null, so callers must check for null.
         * Each element's toTO() result is cast unchecked to E; outputType only fixes E, and a
         * mismatch surfaces later as a ClassCastException at the caller.
         */
        public static final <E extends ITransferObject> List<E> toTO(IHasTO[] hasTOs, Class<E> outputType) {
            if (hasTOs == null) {
                return null;
            } else {
                // The list is presized to the input length; an empty input array gives an empty
                // list, not null.
                List<E> tos = new ArrayList<E>(hasTOs.length);
                for(IHasTO i : hasTOs) {
                    tos.add((E) i.toTO());
                }
                return tos;
            }
        }

        /**
         * Same contract as the array overload: null in gives null out, and the unchecked cast to E
         * is never verified against outputType.
         */
        public static final <E extends ITransferObject> List<E> toTO(Collection<? extends IHasTO> hasTOs, Class<E> outputType) {
            if (hasTOs == null) {
                return null;
            } else {
                List<E> tos = new ArrayList<E>(hasTOs.size());
                for(IHasTO i : hasTOs) {
                    tos.add((E) i.toTO());
                }
                return tos;
            }
        }
    }
}
