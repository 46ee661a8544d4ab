// Stand-in for Minecraft 1.20.1's net.minecraft.util.RandomSource: seeded random (vanilla's legacy 48-bit LCG).
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create(long seed) {
        return new Legacy(seed);
    }

    int m_188503_(int bound);

    float m_188501_();

    double m_188500_();

    boolean m_188499_();

    double m_188583_();

    final class Legacy implements RandomSource {
        private long seed;
        private double nextGaussian;
        private boolean haveGaussian;

        Legacy(long seed) {
            this.seed = (seed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
        }

        private int next(int bits) {
            seed = seed * 0x5DEECE66DL + 0xBL & ((1L << 48) - 1);
            return (int) (seed >>> 48 - bits);
        }

        @Override
        public int m_188503_(int bound) {
            if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
            if ((bound & -bound) == bound) return (int) ((long) bound * next(31) >> 31);
            int bits, value;
            do {
                bits = next(31);
                value = bits % bound;
            } while (bits - value + (bound - 1) < 0);
            return value;
        }

        @Override
        public float m_188501_() {
            return next(24) * 5.9604645E-8F;
        }

        @Override
        public double m_188500_() {
            return (((long) next(26) << 27) + next(27)) * 0x1.0p-53;
        }

        @Override
        public boolean m_188499_() {
            return next(1) != 0;
        }

        @Override
        public double m_188583_() {
            if (haveGaussian) {
                haveGaussian = false;
                return nextGaussian;
            }
            double a, b, s;
            do {
                a = 2 * m_188500_() - 1;
                b = 2 * m_188500_() - 1;
                s = a * a + b * b;
            } while (s >= 1 || s == 0);
            double m = StrictMath.sqrt(-2 * StrictMath.log(s) / s);
            nextGaussian = b * m;
            haveGaussian = true;
            return a * m;
        }
    }
}
