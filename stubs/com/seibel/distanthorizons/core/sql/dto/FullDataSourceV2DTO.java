// Stand-in for Distant Horizons' FullDataSourceV2DTO (not the real class): one stored section, its
// position and its data as bytes, with the wire encoding used to share it.
package com.seibel.distanthorizons.core.sql.dto;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.common.wrappers.block.BiomeWrapper;
import com.seibel.distanthorizons.common.wrappers.block.BlockStateWrapper;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.util.objects.DataCorruptedException;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The data is: the empty flag, one generation step per column, a palette of (block id, biome id)
 * pairs ("" for no biome), then per column its point count and per point palette index, top and
 * bottom. The wire form is the position, the data's length and the data.
 */
public class FullDataSourceV2DTO implements AutoCloseable {
    /** The section's DhSectionPos. */
    public long pos;
    /**
     * This stub keeps only the block id for each point, so decoding gives every point its block's
     * default state, and any other block state is lost.
     */
    private byte[] data;

    private FullDataSourceV2DTO(long pos, byte[] data) {
        this.pos = pos;
        this.data = data;
    }

    public static FullDataSourceV2DTO CreateEmptyDataSourceForDecoding() {
        return new FullDataSourceV2DTO(0, new byte[0]);
    }

    public static FullDataSourceV2DTO CreateFromDataSource(FullDataSourceV2 src) {
        int w = src.getWidthInDataColumns();
        Map<List<String>, Integer> palette = new LinkedHashMap<>();
        ByteBuf columns = Unpooled.buffer();
        for (int x = 0; x < w; x++) for (int z = 0; z < w; z++) {
            List<DhApiTerrainDataPoint> col = src.getApiDataPointColumn(x, z);
            columns.writeInt(col.size());
            for (DhApiTerrainDataPoint p : col) {
                Block block = ((BlockState) p.blockStateWrapper.getWrappedMcObject()).getBlock();
                String biome = p.biomeWrapper == null ? ""
                        : ((Holder.Reference<?>) p.biomeWrapper.getWrappedMcObject()).id().toString();
                columns.writeInt(palette.computeIfAbsent(List.of(block.id.toString(), biome), k -> palette.size()));
                columns.writeInt(p.topYBlockPos);
                columns.writeInt(p.bottomYBlockPos);
            }
        }
        ByteBuf out = Unpooled.buffer();
        out.writeBoolean(src.isEmpty);
        out.writeBytes(src.columnGenerationSteps.toByteArray());
        out.writeInt(palette.size());
        for (List<String> entry : palette.keySet()) {
            writeString(out, entry.get(0));
            writeString(out, entry.get(1));
        }
        out.writeBytes(columns);
        byte[] data = new byte[out.readableBytes()];
        out.readBytes(data);
        return new FullDataSourceV2DTO(src.getPos(), data);
    }

    public void encode(ByteBuf out) {
        out.writeLong(pos);
        out.writeInt(data.length);
        out.writeBytes(data);
    }

    public void decode(ByteBuf in) throws DataCorruptedException {
        check(in.readableBytes() >= 12, "too short");
        long newPos = in.readLong();
        int length = in.readInt();
        check(length == in.readableBytes(), "length " + length + " but " + in.readableBytes() + " bytes");
        pos = newPos;
        data = new byte[length];
        in.readBytes(data);
    }

    /**
     * Rebuilds the section. The stand-in's block and biome registries are global, so the level
     * wrapper is not needed to resolve ids, and callers pass null for the second parameter. Only
     * DataCorruptedException is ever thrown; the other two are declared as the callers expect.
     */
    public FullDataSourceV2 createDataSource(ILevelWrapper levelWrapper, Object unused)
            throws IOException, InterruptedException, DataCorruptedException {
        ByteBuf in = Unpooled.wrappedBuffer(data);
        try {
            FullDataSourceV2 src = FullDataSourceV2.createEmpty(pos);
            int w = src.getWidthInDataColumns();
            boolean empty = in.readBoolean();
            byte[] steps = new byte[w * w];
            in.readBytes(steps);
            int count = in.readInt();
            check(count >= 0, "negative palette size");
            List<IDhApiBlockStateWrapper> blocks = new ArrayList<>();
            List<IDhApiBiomeWrapper> biomes = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                Block block = Blocks.byId(id(readString(in)));
                check(block != null, "unknown block");
                // The palette stores block ids only, so each entry becomes the block's default
                // state here.
                blocks.add(BlockStateWrapper.of(block.defaultBlockState()));
                String biome = readString(in);
                biomes.add(biome.isEmpty() ? null : BiomeWrapper.of(Biomes.byId(id(biome))));
            }
            for (int x = 0; x < w; x++) for (int z = 0; z < w; z++) {
                int size = in.readInt();
                check(size >= 0, "negative column size");
                List<DhApiTerrainDataPoint> col = new ArrayList<>();
                for (int k = 0; k < size; k++) {
                    int p = in.readInt();
                    check(p >= 0 && p < count, "palette index " + p + " out of range");
                    int top = in.readInt();
                    col.add(new DhApiTerrainDataPoint(blocks.get(p), biomes.get(p), top, in.readInt()));
                }
                src.setColumn(x, z, steps[FullDataSourceV2.relativePosToIndex(x, z)], col);
            }
            src.isEmpty = empty;
            check(!in.isReadable(), "trailing bytes");
            return src;
        } catch (IndexOutOfBoundsException e) {
            throw new DataCorruptedException("section data ends early");
        }
    }

    /** Nothing to release: the row holds a plain byte array. */
    @Override
    public void close() {
    }

    private static void writeString(ByteBuf out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeShort(b.length);
        out.writeBytes(b);
    }

    private static String readString(ByteBuf in) {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readBytes(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static ResourceLocation id(String s) throws DataCorruptedException {
        ResourceLocation id = ResourceLocation.tryParse(s);
        check(id != null, "bad id '" + s + "'");
        return id;
    }

    private static void check(boolean ok, String what) throws DataCorruptedException {
        if (!ok) throw new DataCorruptedException("corrupt section data: " + what);
    }
}
