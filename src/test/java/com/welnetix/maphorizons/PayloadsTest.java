/*
 * Checks that the three network payloads come back unchanged after being written and read through
 * their CODECs, and that each codec throws IllegalArgumentException on a malformed value. A
 * private helper writes a value into a fresh RegistryFriendlyByteBuf and reads it back from the
 * same buffer. Each test then compares field by field, using assertArrayEquals for the arrays the
 * records hold.
 */
package com.welnetix.maphorizons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welnetix.maphorizons.net.ExploredPayload;
import com.welnetix.maphorizons.net.SectionDataPayload;
import com.welnetix.maphorizons.net.SectionRequestPayload;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** Each payload written through its CODEC and read back, and the malformed ones refused. */
class PayloadsTest {
    /**
     * A second dimension id, so the round trips also carry a location other than the overworld.
     */
    private static final ResourceLocation NETHER = ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether");

    /**
     * Encode and decode share one buffer. Writing moves only the write index, so decode reads from
     * the start with no rewind. An exception from either step propagates to the caller, which is
     * what the assertThrows calls rely on.
     */
    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        return codec.decode(buf);
    }

    @Test
    void exploredPayloadKeepsEveryFieldAndRefusesWordsOfTheWrongLength() {
        // 32 words with the first and last set, so a dropped or shifted word at either end fails
        // the comparison; -1 sets all 64 bits, the sign bit included.
        long[] words = new long[32];
        words[0] = 1;
        words[31] = -1;
        // The three flags and the protocol number 7 differ in order, so swapped fields would fail;
        // the keys include a packed negative coordinate.
        var sent = new ExploredPayload(true, false, true, 7,
                List.of(new ExploredPayload.Regions(Game.OVERWORLD, new long[] {Bits.pack(-1, 2), 5}, words)),
                List.of(new ExploredPayload.Regions(NETHER, new long[0], new long[0])));
        var got = roundTrip(ExploredPayload.CODEC, sent);
        // Wrapping the four values in one list compares them together, order included.
        assertEquals(List.of(true, false, true, 7), List.of(got.full(), got.unrestricted(), got.paintUnexplored(), got.shareProtocol()));
        assertEquals(Game.OVERWORLD, got.mine().get(0).dim());
        assertArrayEquals(sent.mine().get(0).keys(), got.mine().get(0).keys());
        assertArrayEquals(words, got.mine().get(0).words());
        // The second list holds empty arrays, so only its dimension is checked.
        assertEquals(NETHER, got.anyone().get(0).dim());

        // 15 words where the accepted case used 32; the test fixes only the exception type, not
        // whether encode or decode throws it.
        var bad = new ExploredPayload(false, false, false, 0,
                List.of(new ExploredPayload.Regions(Game.OVERWORLD, new long[] {1}, new long[15])), List.of());
        assertThrows(IllegalArgumentException.class, () -> roundTrip(ExploredPayload.CODEC, bad));
    }

    @Test
    void sectionRequestKeepsPositionsAndRefusesMoreThanMax() {
        var got = roundTrip(SectionRequestPayload.CODEC, new SectionRequestPayload(NETHER, new long[] {-3, 9}));
        assertEquals(NETHER, got.dim());
        assertArrayEquals(new long[] {-3, 9}, got.positions());
        // MAX + 1 zero positions, one past the limit the payload declares.
        var tooMany = new SectionRequestPayload(NETHER, new long[SectionRequestPayload.MAX + 1]);
        assertThrows(IllegalArgumentException.class, () -> roundTrip(SectionRequestPayload.CODEC, tooMany));
    }

    @Test
    void sectionDataKeepsSectionsAndRefusesMoreThan64() {
        // One section has a negative position and one has empty data, so both must survive the
        // trip.
        var sent = new SectionDataPayload(Game.OVERWORLD,
                List.of(new SectionDataPayload.Section(-5, new byte[] {1, 2}), new SectionDataPayload.Section(6, new byte[0])));
        var got = roundTrip(SectionDataPayload.CODEC, sent);
        assertEquals(-5, got.sections().get(0).pos());
        assertArrayEquals(new byte[] {1, 2}, got.sections().get(0).data());
        assertEquals(0, got.sections().get(1).data().length);
        var tooMany = new SectionDataPayload(Game.OVERWORLD,
                new ArrayList<>(Collections.nCopies(65, new SectionDataPayload.Section(0, new byte[0]))));
        assertThrows(IllegalArgumentException.class, () -> roundTrip(SectionDataPayload.CODEC, tooMany));
    }
}
