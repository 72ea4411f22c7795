/*
 * Holds filter groups, one per category, that decide which file types get indexed. generate builds
 * the defaults: each listed category gets a group, and every type in it takes the group's INCLUDE
 * or EXCLUDE state. merge lays those defaults under a stored filter, adding missing categories and
 * types while types already present keep their stored state. isEnabled finds the group for a
 * ContentType's category and reports whether the matching type entry is INCLUDE. Groups are equal
 * when their categories match, and types when their ids match; this drives de-duplication and
 * lookups.
 */
package com.telsalix.search.model;

import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.types.Category;
import com.telsalix.search.types.EnumTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the model of what types of files will be indexed.
 *
 */
public class FilterTypesModel extends DefaultModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilterTypesModel.class);

    /**
     * List of groups for tuning the indexing process
     */
    private final List<Group> categories;

    public FilterTypesModel(){
        this.categories = new ArrayList<>();
    }


    /**
     * Changes and returns the given filter itself, not a copy; when the argument is null it
     * returns fresh defaults. A failed group lookup is logged, and that category is then skipped.
     */
    public static FilterTypesModel merge(FilterTypesModel typesFilter){
        FilterTypesModel generated = generate();
        if (typesFilter == null) {
            return generated;
        }
        List<Group> genGroups = generated.getCategories();
        for (Group genGroup : genGroups) {
            // True means the generated group was missing and was appended whole with its default
            // types, so nothing is left to merge for it.
            boolean newGroup = typesFilter.addGroup(genGroup);
            if(newGroup){
                continue;
            }
            try {
                Group group = typesFilter.getGroup(genGroup.getCategory());
                for(Type genType : genGroup.getTypes()){
                    // addType keeps the stored state of a type already present, so saved choices
                    // survive while new default types are added.
                    group.addType(genType);
                }
            } catch (HSModelException e) {
                LOGGER.error(e.getLocalizedMessage(), e);
            }
        }
        return typesFilter;
    }


    public boolean isEnabled(ContentType type) throws HSModelException {
        Category category = type.getCategory();
        // The category maps the content type to its enum entry, and that entry's ID is matched
        // against the ids of the group's types.
        EnumTypes enumType = category.parse(type);
        enumType.getID();
        FilterTypesModel.Group group = getGroup(type);
        for (Type t : group.types) {
            if (t.id.equals(enumType.getID())) {
                // Only INCLUDE counts as enabled; EXCLUDE, PARTIAL and UNDEFINED all give false.
                return FilterTypesModel.State.INCLUDE == t.state;
            }
        }
        // Reached when the category's group has no type with that id; a missing category throws
        // earlier, from getGroup.
        throw new HSModelException("No filter match for type: " + type);
    }


    private Group getGroup(ContentType type)throws HSModelException{
        Category category = type.getCategory();
        return getGroup(category);
    }

    /**
     * Linear search by category that throws instead of returning null when no group matches.
     */
    public Group getGroup(Category category)throws HSModelException{
        for (Group group: this.categories) {
            if(group.getCategory().equals(category)){
                return group;
            }
        }
        throw new HSModelException("Unknown Category: " + category);
    }


    /**
     * Five categories (EXECUTABLE, PACKAGE, COMPRESS, UNKNOWN_TEXT and UNKNOWN) are excluded by
     * default; the other seven listed here are included.
     */
    public static FilterTypesModel generate(){
        FilterTypesModel ft = new FilterTypesModel();
        ft.addGroup(Group.generate(State.INCLUDE, Category.SOURCE));
        ft.addGroup(Group.generate(State.INCLUDE, Category.AUDIO));
        ft.addGroup(Group.generate(State.INCLUDE, Category.VIDEO));
        ft.addGroup(Group.generate(State.INCLUDE, Category.IMAGE));
        ft.addGroup(Group.generate(State.INCLUDE, Category.HEIC));
        ft.addGroup(Group.generate(State.INCLUDE, Category.VECTOR));
        ft.addGroup(Group.generate(State.INCLUDE, Category.DIGITAL));
        ft.addGroup(Group.generate(State.EXCLUDE, Category.EXECUTABLE));
        ft.addGroup(Group.generate(State.EXCLUDE, Category.PACKAGE));
        ft.addGroup(Group.generate(State.EXCLUDE, Category.COMPRESS));
        ft.addGroup(Group.generate(State.EXCLUDE, Category.UNKNOWN_TEXT));
        ft.addGroup(Group.generate(State.EXCLUDE, Category.UNKNOWN));
        return ft;
    }

    public List<Group> getCategories(){
        return this.categories;
    }

    public boolean addGroup(Group group){
        // contains relies on Group.equals, so a second group with the same category is rejected
        // even if its state or types differ.
        if(!this.categories.contains(group)){
            this.categories.add(group);
            return true;
        }
        return false;
    }

    public enum State {INCLUDE, EXCLUDE, PARTIAL, UNDEFINED}

    /**
     * Contains a filter group to be applied for tuning the indexing process.
     */
    public static class Group {
        State state;
        Category category;

        String id;

        List<Type> types;

        {
            // The initializer runs with every constructor, including the empty one, so types
            // starts as an empty list.
            types = new ArrayList<>();

        }

        public Group() {

        }

        /**
         * Every type of the category gets the group's state, and the group id is the category
         * constant's name.
         */
        public static Group generate(State state, Category category) {
            Group g = new Group();
            g.state = state;
            g.category = category;
            g.id = category.name();
            for (EnumTypes t : category.getTypes()) {
                g.types.add(new Type(state, t));
            }
            return g;
        }

        public State getState() {
            return state;
        }

        public List<Type> getTypes() {
            return types;
        }

        public Category getCategory() {
            return category;
        }

        public String getId() {
            return id;
        }

        /**
         * When an equal type exists, the new object replaces it at the end of the list but takes
         * the old state, while ext and mime come from the new object. For example, a stored "x"
         * set to EXCLUDE merged with a generated "x" set to INCLUDE leaves the generated object in
         * the list with EXCLUDE. The passed type's state is changed in place.
         */
        public void addType(Type type){
            if(!types.contains(type)){
                types.add(type);
            }else {
                int i = types.indexOf(type);
                Type item = types.get(i);
                FilterTypesModel.State state = item.getState();
                types.remove(i);
                type.setState(state);
                types.add(type);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o instanceof Group group) {
                // Only the category decides equality; state, id and types are ignored.
                return Objects.equals(this.category, group.category);
            } else {
                return false;
            }
        }
    }

    public static class Type {
        State state;
        String id;
        String ext;
        String mime;

        public Type() {

        }

        public Type(State state, EnumTypes type) {
            this.state = state;
            this.id = type.getID();
            // A missing ext becomes "" and a missing mime becomes "undefined", so both fields are
            // non-null for types built from enums.
            this.ext = type.getExt() ==null?"":type.getExt();
            this.mime = type.getMime()==null?"undefined":type.getMime().toString();
        }

        public State getState() {
            return state;
        }

        public void setState(State state) {
            this.state = state;
        }

        public String getId() {
            return id;
        }

        public String getExt() {
            return ext;
        }

        public void setExt(String ext) {
            this.ext = ext;
        }

        public String getMime() {
            return mime;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o instanceof Type type) {
                // Types with the same id are equal whatever their state, ext or mime, which is how
                // addType and isEnabled find the stored entry.
                return Objects.equals(this.id, type.id);
            } else {
                return false;
            }
        }
    }
}
