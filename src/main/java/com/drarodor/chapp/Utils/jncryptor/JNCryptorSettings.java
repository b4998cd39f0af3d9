/*
 * Holds a single mutable round count, with value equality, a matching hash code and a readable
 * string, all built from that count alone.
 */
package com.drarodor.chapp.Utils.jncryptor;

public class JNCryptorSettings {

        private int mRounds;

        public JNCryptorSettings(int iRounds) {
            mRounds = iRounds;
        }

        public int getRounds() {
            return mRounds;
        }

        public void setRounds(int iRounds) {
            mRounds = iRounds;
        }

        @Override
        public int hashCode() {
            // Hash is 31 plus the round count, e.g. 1000 rounds gives 1031; equal settings share
            // the count and so hash alike, but changing rounds changes the hash, so don't mutate
            // an instance held in a hash-based collection.
            final int iPrime = 31;
            int iResult = iPrime + mRounds;
            return iResult;
        }

        @Override
        public boolean equals(Object obj) {

            if (this == obj) {
                return true;
            }

            if (obj == null) {
                return false;
            }

            if (!(obj instanceof JNCryptorSettings)) {
                return false;
            }

            final JNCryptorSettings other = (JNCryptorSettings) obj;

            if (mRounds != other.mRounds) {
                return false;
            }

            return true;
        }

        @Override
        public String toString() {
            return "JNCryptorSettings [mRounds=" + mRounds + "]";
        }
}
